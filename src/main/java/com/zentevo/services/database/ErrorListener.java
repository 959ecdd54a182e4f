/*
 * Defines the callbacks for reporting a record's failures, completed writes and state changes,
 * together with the status codes passed to them.
 */
package com.zentevo.services.database;

interface ErrorListener
{
  int NO_ERROR            =  0;
  int DB_LOG_DELAYED      =  20;
  int DB_TABLE_ACCES      =  21;
  int DB_NO_MORE_TABLE    =  22;
  int DB_BAD_CONN         =  23;
  int DB_BUFFER_FULL      =  50;
  int DB_BAD_CONF         =  100;
  int DB_UNDEFINED        =  200;
  /**
   * The DB_STAT_ values are log states kept in a record's RecordState; DB_STAT_INIT equals
   * NO_ERROR.
   */
  int DB_STAT_INIT        =  0;
  int DB_STAT_BEGINLOG    =  1;
  int DB_STAT_ENDLOG      =  2;
  int DB_FATAL_ERROR      =  1000;
  int CRITICAL            =  1000;
  void errorOccurred(PeriodicRecord  record, String targetEntity, String errorInfo, int errorStatus);
  void lastActionDone(PeriodicRecord  record);
  void lastActionButNotALogDone(PeriodicRecord  record,String targetEntity, String infos);
  void resetError(PeriodicRecord  record);
  void setVariable(String name, int value);  
}
