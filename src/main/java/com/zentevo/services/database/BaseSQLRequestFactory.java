/*
 * Builds SQL statement strings for a table whose first column is a timestamp, from column
 * descriptions held in an IMultiData. Columns come from entries keyed "0", "1", … up to size()-1.
 * Each entry is a Configurator giving a NAME and, for table creation, a numeric TYPE that
 * getDBType maps to a column type. Insert and update strings use ? placeholders, so callers
 * prepare them and bind the values in column order. Connection settings are kept in protected
 * fields for subclasses.
 */
package com.zentevo.services.database;

import com.zentevo.data.IMultiData;
import com.zentevo.framework.Configurator;

import javax.sql.DataSource;

public abstract class BaseSQLRequestFactory implements SQLRequestFactoryInterface, SQLTypeFactoryInterface 
{
	protected DataSource		dataSource;
	protected String			serverName;
	protected String			port;
	protected String			user;
	protected String			password;
	protected String			databaseName;
	/**
	 * Every generated table starts with this column. It is the primary key added by
	 * getCreateTableIndexRequest and the key that update and oldest-row requests use to pick a
	 * row.
	 */
	public static final String	TIMESTAMP_COLUMN_NAME	= "fchmitimestamp";

	public void setServerName(String serverName) 
	{
		this.serverName = serverName;
	}

	public void setPort(String port) 
	{
		this.port = port;
	}

	public void setUser(String user) 
	{
		// An empty string is ignored and any earlier value is kept; setPassword does the same.
		if (user.equals("")) return;
		this.user = user;
	}

	public void setPassword(String password) 
	{
		if (password.equals("")) return;
		this.password = password;
	}

	public void setDatabaseName(String databaseName) 
	{
		this.databaseName = databaseName;
	}

	public String getDropTableRequest(String tableName) 
	{
		return (new StringBuffer("DROP TABLE ").append(tableName)).toString();
	}

	public String getRenameTableRequest(String tableName, String newName) 
	{
		return (new StringBuffer("ALTER TABLE ").append(tableName).append(" RENAME ").append(newName)).toString();
	}

	public String getCountLineRequest(String tableName) 
	{
		return (new StringBuffer("SELECT COUNT(*) FROM ").append(tableName)).toString();
	}

	public String getDeleteTableRequest(String tableName) 
	{
		return (new StringBuffer("TRUNCATE TABLE ").append(tableName)).toString();
	}

	public String getEnvRequest(String envName) 
	{
		return "";
	}

	public String getCreateTableRequest(String tableName, IMultiData mData, boolean sourceDatation) 
	{
		Configurator aConf;
		StringBuffer strBuf = new StringBuffer(512);
		strBuf.append("CREATE TABLE ");
		strBuf.append(tableName);
		strBuf.append(" (");

		// The timestamp column is always written first, so the loop below puts a comma before each
		// further column.
		strBuf.append(TIMESTAMP_COLUMN_NAME).append(" TIMESTAMP NOT NULL");

		for (int i = 0; i < mData.size(); i++) 
		{
			// Entries are looked up by the decimal string of the index. A null entry adds no
			// column, so size() is only an upper bound on the column count.
			aConf = (Configurator) mData.getData(i + "");
			if (aConf != null) 
			{
				strBuf.append(",");
				int type = aConf.getInt("TYPE");
				String colName = aConf.getString("NAME");
				strBuf.append(colName + " " + getDBType(type));
			}
		}

		strBuf.append(")");
		return strBuf.toString();
	}

	public String getCreateTableIndexRequest(String tableName) 
	{
		return (new StringBuffer("ALTER TABLE ").append(tableName).append(" ADD PRIMARY KEY (").append(TIMESTAMP_COLUMN_NAME).append(")").toString());
	}

	public String getInsertRequest(String tableName, IMultiData mData, boolean timestampInQueue) 
	{
		StringBuffer strBuf = new StringBuffer(512);
		Configurator aConf;
		int dataNumber = 0;

		strBuf.append("INSERT INTO ");
		strBuf.append(tableName);
		strBuf.append("(");

		// With two entries named A and B and timestampInQueue false, the result is INSERT INTO
		// t(fchmitimestamp,A,B) VALUES(NOW(),?,?).
		strBuf.append(TIMESTAMP_COLUMN_NAME + ",");

		for (int i = 0; i < mData.size(); i++) 
		{
			aConf = (Configurator) mData.getData(i + "");
			if (aConf != null) 
			{
				if (dataNumber != 0) strBuf.append(",");
				strBuf.append(aConf.getString("NAME"));
				dataNumber++;
			}
		}
		strBuf.append(") VALUES(");
		if (timestampInQueue) 
		{
			strBuf.append("?,");
		}
		else 
		{
			strBuf.append("NOW(),");
		}
		for (int i = 0; i < dataNumber; i++) 
		{
			strBuf.append("?,");
		}
		// Each placeholder is appended with a trailing comma, so the last comma becomes the
		// closing parenthesis.
		strBuf.setCharAt(strBuf.length() - 1, ')');
		return strBuf.toString();
	}

	public String getUpdateRequest(String tableName, IMultiData mData, boolean timestampInQueue) 
	{
		StringBuffer strBuf = new StringBuffer(512);
		Configurator aConf;
		int dataNumber = 0;

		strBuf.append("UPDATE ");
		strBuf.append(tableName);
		strBuf.append(" SET ");

		// Placeholders come in this order: the optional timestamp, one per non-null column, then
		// the WHERE timestamp. For example: UPDATE t SET fchmitimestamp = ?, A = ? WHERE
		// fchmitimestamp = ?.
		if (timestampInQueue) 
		{
			strBuf.append(TIMESTAMP_COLUMN_NAME + " = ?, ");
		}
		else 
		{
			strBuf.append(TIMESTAMP_COLUMN_NAME + " = NOW(), ");
		}

		for (int i = 0; i < mData.size(); i++) 
		{
			aConf = (Configurator) mData.getData(i + "");
			if (aConf != null) 
			{
				if (dataNumber != 0) strBuf.append(", ");
				String colName = aConf.getString("NAME");
				strBuf.append(colName + " = ?");
				dataNumber++;
			}
		}
		strBuf.append(" WHERE ").append(TIMESTAMP_COLUMN_NAME + " = ?");
		return strBuf.toString();
	}
	
	public String getOldestRowRequest(String tableName)
	{
		// Returns the smallest timestamp, which is the key of the oldest row.
		return (new StringBuffer("SELECT MIN(").append(TIMESTAMP_COLUMN_NAME).append(") FROM ").append(tableName).toString());
	}
	
}
