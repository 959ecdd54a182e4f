/*
 * Returns the SQL column type text for an integer type code.
 */
package com.zentevo.services.database;

public interface SQLTypeFactoryInterface {

	String getDBType(int base);

}
