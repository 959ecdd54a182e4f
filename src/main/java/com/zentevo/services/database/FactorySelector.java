package com.zentevo.services.database;

import com.zentevo.services.database.factories.MySqlRequestFactory;
import com.zentevo.services.database.factories.Oracle8iRequestFactory;
import com.zentevo.services.database.factories.SqlServerRequestFactory;

import java.sql.SQLException;

public class FactorySelector 
{
	/** Creates an instance of the right factory according to the factoryName user parameter
	 * @param factoryName The database's mnemonic
	 * @return Returns the right database factory, or null if the mnemonic is unknown
	 * @throws SQLException
	 */ 
	public static SQLRequestFactoryInterface getFactory(String factoryName) throws SQLException 
	{
		BaseSQLRequestFactory factory = null;
		// Names match case-insensitively, and "Oracle_8i" and "Oracle" give the same factory. An
		// unknown name returns null, and a null name throws NullPointerException.
		if (factoryName.equalsIgnoreCase("mysql")) 
		{
			factory = new MySqlRequestFactory();
		}
		else if (factoryName.equalsIgnoreCase("SQL_Server")) 
		{
			factory = new SqlServerRequestFactory();
		}
		else if (factoryName.equalsIgnoreCase("Oracle_8i")) 
		{
			factory = new Oracle8iRequestFactory();
		}
		else if (factoryName.equalsIgnoreCase("Oracle")) 
		{
			factory = new Oracle8iRequestFactory();
		}
    return factory;
  }
}
