package com.zentevo.services.database.factories;

import com.zentevo.data.IMultiData;
import com.zentevo.framework.Configurator;
import com.zentevo.framework.FCHMIConfig;
import com.zentevo.services.database.BaseSQLRequestFactory;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;

import net.sourceforge.jtds.jdbcx.JtdsDataSource;

public class SqlServerRequestFactory extends BaseSQLRequestFactory{
	
	public SqlServerRequestFactory(){
		
		dataSource = new JtdsDataSource();
		
		
	}

	/**
	 * Maps a java.sql.Types code to a SQL Server column type. BOOLEAN becomes BIT, and unlisted
	 * codes fall back to VARCHAR(255).
	 */
	public String getDBType(int i) {
		String type = null;
		switch (i) {
			case Types.BOOLEAN :
				type = "BIT";
				break;
			case Types.TINYINT :
				type = "TINYINT";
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
				type = "FLOAT(32)";
				break;			
			case Types.VARCHAR :
				type =  "VARCHAR(255)";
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

	/**
	 * Integer.parseInt throws NumberFormatException if port is null or not numeric. Keep-alive is
	 * turned on for every connection.
	 */
	public Connection getConnection() throws SQLException {

		((JtdsDataSource) dataSource).setServerName(serverName);
		((JtdsDataSource) dataSource).setPortNumber(Integer.parseInt(port));
		((JtdsDataSource) dataSource).setDatabaseName(databaseName);
		((JtdsDataSource) dataSource).setPassword(password);
		((JtdsDataSource) dataSource).setUser(user);
		((JtdsDataSource) dataSource).setSocketKeepAlive(true);

		// If the property is null, the driver's default charset is kept. An empty value selects
		// ISO-8859-1, and any other value is passed to the driver as is.
		String charset = FCHMIConfig.getProperty("jdbc.charset");

		if (charset != null)
			if (charset.compareTo("") == 0)
				((JtdsDataSource) dataSource).setCharset("ISO-8859-1");
			else
				((JtdsDataSource) dataSource).setCharset(charset);
		return dataSource.getConnection();
	}
	
	/**
	 * The DATETIME timestamp column comes first. For example, a INTEGER and b VARCHAR give "CREATE
	 * TABLE t (fchmitimestamp DATETIME,a INTEGER,b VARCHAR(255));".
	 */
	public String getCreateTableRequest(
			String tableName,
			IMultiData variables,
			boolean sourceDatation) {
			Configurator variable;
			int Type;
			String name;
			

			StringBuffer creationRequest = new StringBuffer(512);
			creationRequest.append("CREATE TABLE ").append(tableName).append(
				" (");
			creationRequest.append("fchmitimestamp DATETIME");
		
			for (int i = 0; i < variables.size(); i++) {
				variable = (Configurator) variables.getData("" + i);
				if (variable != null) {
					creationRequest.append(",");
					Type = variable.getInt("TYPE");
					name = variable.getString("NAME");
					creationRequest.append( name + " " + this.getDBType(Type));
				}
			}
			creationRequest.append(");");
		
			return creationRequest.toString();
		}

	public String getInsertRequest(
		String tableName,
		IMultiData variables,
		boolean timestampInQueue) {
		StringBuffer insertRequest = new StringBuffer(512);
		Configurator variable;
		int size = 0;

		//Here begins the construction of the SQL request
		insertRequest.append("INSERT INTO ").append(tableName).append(" (");

		//Insert of the time column
		insertRequest.append("fchmitimestamp");

		for (int i = 0; i < variables.size(); i++) {

			variable = (Configurator) variables.getData("" + i);
			if (variable != null) {
				// A comma is written before each present name, so skipped null entries leave the
				// column list intact. size counts the placeholders to add.
				insertRequest.append(",");
				insertRequest.append(variable.getString("NAME"));
				size++;
			}
		}

		//And the beginning of the new part of the request
		insertRequest.append(") VALUES(");
		// When false, the row timestamp is the server's GETDATE() and parameter 1 is the first
		// variable.
		if (timestampInQueue)
			insertRequest.append("?,");
		else
			insertRequest.append("GETDATE()" + ",");
		//Here we use the trick to put a ? for each value who will be replace by a value into a PreparedStatement 
		for (int i = 0; i < size; i++) {
			insertRequest.append("?,");
		}
		//To use a for it's why we obtain a "," on the end of the SQL request, who has to be replace by a ")"
		insertRequest.setCharAt(insertRequest.length() - 1, ')');

		return insertRequest.toString();
	}

	/**
	 * When timestampInQueue is true, parameter 1 is the new timestamp. The variables follow in index
	 * order, and the final parameter matches the old timestamp in WHERE.
	 */
	public String getUpdateRequest(
		String tableName,
		IMultiData variables,
		boolean timestampInQueue) {
		Configurator variable;
		int size = 0;
		StringBuffer updateRequest = new StringBuffer(512);
		updateRequest.append("UPDATE ").append(tableName).append(" SET ");

		if (timestampInQueue)
			updateRequest.append("fchmitimestamp=?, ");
		else
			updateRequest.append("fchmitimestamp=GETDATE(), ");

		for (int i = 0; i < variables.size(); i++) {
			variable = (Configurator) variables.getData("" + i);
			if (variable != null) {
				if (size != 0)
					updateRequest.append(", ");
				String name = variable.getString("NAME");
				updateRequest.append(name + "=?");
				size++;
			}
		}

		updateRequest.append(" WHERE fchmitimestamp=?");

		return updateRequest.toString();

	}

	/**
	 * Renames the table through the sp_rename system procedure, with both names placed in single
	 * quotes.
	 */
	public String getRenameTableRequest(String oldName, String newName) {
		return "EXEC sp_rename '"+oldName+"', '"+newName+"'";
	}
	
	
	
}
