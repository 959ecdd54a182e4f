/*
 * Opens MySQL connections and maps java.sql.Types codes to MySQL column type names. getConnection
 * copies the inherited serverName, port, databaseName, password and user fields into the data
 * source on every call, so they must be set first.
 */
package com.zentevo.services.database.factories;

import com.mysql.jdbc.jdbc2.optional.MysqlDataSource;
import com.zentevo.services.database.BaseSQLRequestFactory;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;

public class MySqlRequestFactory extends BaseSQLRequestFactory {
	public MySqlRequestFactory(){
		// getConnection casts the inherited dataSource to MysqlDataSource, so it must keep that
		// type.
		dataSource = new MysqlDataSource();
		
		
	}
	
	public String getDBType(int i) {
		String type = null;
		switch (i) {
			// BOOLEAN and TINYINT both become SMALLINT, and unlisted codes such as Types.CHAR fall
			// to VARCHAR(255).
			case Types.BOOLEAN :
				type = "SMALLINT";
				break;
			case Types.TINYINT :
				type = "SMALLINT";
				break;
			case Types.SMALLINT :
				type = "SMALLINT";
				break;
			case Types.INTEGER :
				type = "INTEGER";
				break;
			case Types.BIGINT :
				type = "BIGINT";
				break;
			case Types.REAL :
				type = "REAL";
				break;
			case Types.DOUBLE :
				type = "DOUBLE";
				break;
			case Types.VARCHAR :
				type = "VARCHAR(255)";
				break;
			case Types.DATE :
				type = "DATETIME";
				break;
			default :
				type = "VARCHAR(255)";
				break;
		}
		return type;
	}
	

	public Connection getConnection() throws SQLException {

		((MysqlDataSource) dataSource).setServerName(serverName);
		((MysqlDataSource) dataSource).setPortNumber(Integer.parseInt(port));
		((MysqlDataSource) dataSource).setDatabaseName(databaseName);
		((MysqlDataSource) dataSource).setPassword(password);
		((MysqlDataSource) dataSource).setUser(user);
		return dataSource.getConnection();
	}

	
}
