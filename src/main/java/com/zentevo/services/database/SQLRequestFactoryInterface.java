/*
 * Declares the database-specific parts the logging service needs: setters for server, port, user,
 * password and database name, a JDBC connection getter, and builders returning SQL text for
 * dropping, renaming, counting, creating, indexing, inserting into, updating and reading the
 * oldest row of a table.
 */
package com.zentevo.services.database;

import com.zentevo.data.IMultiData;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * The goal of this interface is to perform SQL requests exactly as it is needed for this database system.
 */
public interface SQLRequestFactoryInterface {

  
  void setServerName(String serverName);
  void setPort(String port);
  void setUser(String user);
  void setPassword(String password);
  void setDatabaseName(String databaseName);
  
  Connection getConnection() throws SQLException;

  String getDropTableRequest(String tableName);

  String getRenameTableRequest(String oldName, String newName);

  String getCountLineRequest(String name);

  String getEnvRequest(String name);
  
  String getDeleteTableRequest(String name);

  /**
   * sample supplies the columns; sourceDatation adds a timestamp column matching the leading
   * timestamp in queued rows.
   */
  String getCreateTableRequest(String tableName, IMultiData sample, boolean sourceDatation);

  String getCreateTableIndexRequest(String tableName);

  String getInsertRequest(String tableName, IMultiData sample, boolean sourceDatation);

  String getUpdateRequest(String tableName, IMultiData sample, boolean sourceDatation);

  String getOldestRowRequest(String name);
  
}
