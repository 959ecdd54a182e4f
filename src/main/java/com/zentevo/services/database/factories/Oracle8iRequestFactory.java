package com.zentevo.services.database.factories;

import com.zentevo.data.IMultiData;
import com.zentevo.framework.Configurator;
import com.zentevo.services.database.BaseSQLRequestFactory;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;

import oracle.jdbc.pool.OracleDataSource;

import org.apache.log4j.Category;

public class Oracle8iRequestFactory extends BaseSQLRequestFactory {

	private final static Category log = Category.getInstance(Oracle8iRequestFactory.class);

	public Oracle8iRequestFactory() throws SQLException {

		super();
		dataSource = new OracleDataSource();

	}

	public Connection getConnection() throws SQLException {
		((OracleDataSource) dataSource).setURL(
				"jdbc:oracle:thin:@"
					+ serverName
					+ ":"
					+ port
					+ "/"
					+ databaseName);
		((OracleDataSource) dataSource).setPassword(password);
		((OracleDataSource) dataSource).setUser(user);
		return dataSource.getConnection();
	}

	/**
	* Returns the type of a column as a String
	* @param i	type of the column as an int 
	* @return			type of the column as a String  
	*/
	public String getDBType(int i) {
		String type = null;
		// SMALLINT and BIGINT both map to INTEGER here, and BOOLEAN is stored as NUMBER(1).
		// Unlisted codes fall back to VARCHAR(255).
		switch (i) {
			case Types.TINYINT :
				type = "SMALLINT";
				break;
			case Types.SMALLINT :
				type = "INTEGER";
				break;
			case Types.INTEGER :
				type = "INTEGER";
				break;
			case Types.BIGINT :
				type = "INTEGER";
				break;
			case Types.REAL :
				type = "REAL";
				break;
			case Types.DOUBLE :
				type = "DOUBLE PRECISION";
				break;
			case Types.VARCHAR :
				type = "VARCHAR(255)";
				break;
			case Types.BOOLEAN :
				type = "NUMBER(1)";
				break;
			case Types.DATE :
				type = "DATE";
				break;
			default :
				type = "VARCHAR(255)";
				break;
		}
		return type;
	}

	/**
	* creates a SQL insert request to insert a sample into a Table with specific version of Oracle  
	* @param tableName	name of the Table
	* @param variables	List of Configurator which contains each information on each variable included in the Chain
	* @param timestampInQueue	true to bind the timestamp as a parameter, false to use SYSTIMESTAMP
	* @return			the SQL insert request, who could be used as a PreparedStatement
	*/
	public String getInsertRequest(
				String tableName,
				IMultiData variables,
		boolean timestampInQueue) {
		// With two variables a and b and timestampInQueue true, this gives "INSERT INTO
		// t(fchmitimestamp,a,b) VALUES(?,?,?)".
		StringBuffer insertRequest = new StringBuffer(512);
		Configurator variable;
		int size = 0;

		//Here begins the construction of the SQL request
		insertRequest.append("INSERT INTO ").append(tableName).append(
			"(");

		//Insert of the time column
		insertRequest.append("fchmitimestamp,");

		//Insert for each variable its Name
		for (int i = 0; i < variables.size(); i++) {

			// Variables are keyed by their index as a string, from "0" to size-1. Null entries are
			// skipped, so size counts only present variables and matches the number of value
			// placeholders.
			variable = (Configurator) variables.getData("" + i);
			if (variable != null) {
				if (size != 0) {
					insertRequest.append(",");
				}

				insertRequest.append(variable.getString("NAME"));
				size++;
			}
		}

		//And the beginning of the new part of the request
		insertRequest.append(") VALUES(");
		// When true, the timestamp is bound as parameter 1 and the variables follow. Otherwise the
		// server sets SYSTIMESTAMP and parameter 1 is the first variable.
		if (timestampInQueue) {
			insertRequest.append("?,");
		} else {
			insertRequest.append(" SYSTIMESTAMP,");
		}
		//Here we use the trick to put a ? for each value who will be replace by a value into a PreparedStatement 
		for (int i = 0; i < size; i++) {
			insertRequest.append("?,");
		}
		//To use a for it's why we obtain a "," on the end of the SQL request, who has to be replace by a ")"
		insertRequest.setCharAt(insertRequest.length() - 1, ')');

		return insertRequest.toString();
	}
	
	/**
	 * The timestamp is always set to SYSTIMESTAMP. The variable values bind in index order, and
	 * the last parameter is the timestamp to match in WHERE.
	 */
	public String getUpdateRequest(String tableName, IMultiData variables) {
		Configurator variable;
		StringBuffer updateRequest = new StringBuffer(512);
		updateRequest.append("UPDATE ").append(tableName).append(" SET ");

		updateRequest.append("fchmitimestamp" + "=SYSTIMESTAMP,");
		for (int i = 0; i < variables.size(); i++) {
			variable = (Configurator) variables.getData("" + i);
			if (variable != null) {
				String variableName = variable.getString("NAME");
				updateRequest.append(variableName + "=" + "?,");
			}
		}
		// Turns the trailing comma into a space. With no variables present, this removes the comma
		// after SYSTIMESTAMP.
		updateRequest.setCharAt(updateRequest.length() - 1, ' ');

		updateRequest.append(" WHERE fchmitimestamp=? ");

		return updateRequest.toString();

	}
	
	public String getUpdateRequest(
		String tableName,
		IMultiData variables,
		boolean timestampInQueue) {
		Configurator variable;
		int size = 0;
		StringBuffer updateRequest = new StringBuffer(512);
		updateRequest.append("UPDATE ").append(tableName).append(" SET ");

		// When true, parameter 1 is the new timestamp, the variables come next, and the last
		// parameter is the timestamp matched by WHERE.
		if (timestampInQueue)
			updateRequest.append("fchmitimestamp = ?, ");
		else
			updateRequest.append("fchmitimestamp = SYSTIMESTAMP, ");
		for (int i = 0; i < variables.size(); i++) {
			variable = (Configurator) variables.getData("" + i);
			if (variable != null) {
				if (size != 0)
					updateRequest.append(", ");
				String name = variable.getString("NAME");
				updateRequest.append(name + " = ?");
				size++;
			}
		}

		updateRequest.append(" WHERE fchmitimestamp = ?");

		return updateRequest.toString();

	}

	/**
	 * tableName is not used. This sets the session's decimal separator to a comma and its group
	 * separator to a period.
	 */
	public String getEnvRequest(String tableName) {
		String env = "ALTER SESSION SET NLS_NUMERIC_CHARACTERS = ',.'";
		return env;
	}
}
