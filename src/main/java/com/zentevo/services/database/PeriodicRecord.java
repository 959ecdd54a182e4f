/*
 * Collects the latest good values of a set of subscribed variables into a string array and, on a
 * fixed-rate timer, pushes them as one row into the shared database writer's queue. start()
 * schedules the timer task and subscribes to the variables, while notify and valueChange fill the
 * values array as updates arrive. A record with no variables (the user-request form) queues an
 * empty row instead. Failures are reported through the error listener, and stop() undoes both the
 * subscription and the timer.
 */
package com.zentevo.services.database;

import com.zentevo.data.IData;
import com.zentevo.framework.server.ServerProcess;
import com.zentevo.orb.space.AbstractListener;
import com.zentevo.orb.space.ISubscriber;
import com.zentevo.orb.space.ValueListener;
import com.zentevo.util.Jni;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.TimerTask;

import org.apache.log4j.Category;

/**
 *
 * The goal of this class is to keep value variables update in an array, to create request in RMDBS.
 *
 * This class is used by Database
 */
public class PeriodicRecord implements ValueListener, AbstractListener {

  static final Category cat = Category.getInstance(PeriodicRecord.class.getName());
  String createRequest;
  String createIndexRequest;
  String insertRequest;
  String updateRequest;
  String userRequest;
  String envRequest;
  String oldestRequest;
  String trigger;
  /**
   * Timer period in milliseconds is interval * unit, so interval 5 with unit 1000 logs every 5000
   * ms.
   */
  long interval = 0;
  int unit = 0; /* indicate which unit is used, see Database class */
  PreparedStatement insertStmt;
  PreparedStatement updateStmt;
  PreparedStatement oldestRowStmt;
  PreparedStatement tableCreationStmt;
  PreparedStatement userStmt;
  PreparedStatement currentStmt = null;
  ErrorListener errorListener;
  String name;
  String Status;
  String SQLError;

  int sizeMax;
  int nonRefreshCount = 0;

  ResultSet result;
  ResultSet exeStmtRS = null;
  /**
   * Parallel to variables: values[k] holds the last good string for variables[k], or null until
   * one has arrived.
   */
  String[] variables;
  String[] values;

  boolean isUserRequest;
  boolean isPeriodic;
  boolean shouldEraseTable;
  boolean structureChanged;

  boolean bufferIsFull = false;

  ISubscriber subscriber;
  ISubscriber StatusSubscriber = null;
  Calendar calendar = Calendar.getInstance();
  /**
   * Last state code passed to raiseError.
   */
  int RecordState = 0;
  Database database;

  TimerTask timerTask = null;

  /**
   * Lets the anonymous TimerTask and subclasses refer to this record where this would mean the
   * task.
   */
  PeriodicRecord self;


  /**
   * User-request form: no variables and no values array, so each queued row is an empty Object
   * array.
   */
  PeriodicRecord(Database parent, String recordName, String status, String sqlError) {
    database = parent;
    name = recordName;
    isUserRequest = true;
    this.Status = status;
    this.SQLError = sqlError;
    self = this;
  }

  PeriodicRecord(Database parent, String recordName, String[] variables, String status, String sqlError) {
    database = parent;
    name = recordName;
    this.variables = variables;
    this.Status = status;
    this.SQLError = sqlError;

    // Every column starts null, which blocks periodic logging until each variable has delivered a
    // good value.
    values = new String[variables.length];
    for (int i = 0; i < variables.length; i++) {
      values[i] = null;
    }

    self = this;
  }

  public void init() {
  }

  public void start() {
    try {
      // Only periodic records get a task, and only when the shared Timer exists.
      if ((Database.getTimer() != null) && isPeriodic) {
        timerTask = new TimerTask() {
          public void run() {
            int i = 0;
            Object[] objects = null;
            cat.debug("PeriodicRecord.run()");

            if (!self.isUserRequest) {
              // With source datation the row gets a leading timestamp, so i becomes 1 and values
              // shift right by one. For 3 variables the row has 4 slots, with values in slots 1 to
              // 3.
              if (database.sourceDatation) {
                objects = new Object[values.length + 1];
                try {
                  objects[i++] = new Timestamp(Jni.getInstance().ntpGetTimestamp());
                  if (cat.isDebugEnabled()) {
                    cat.debug("SourceDatation = " + objects[i - 1]);
                  }
                } catch (Exception e) {
                  cat.error("date time parse exception on Jni.getInstance().ntpGetDateTime()");
                  // The index expression i++ is evaluated before the timestamp call, so i is
                  // already 1 here and slot 0 gets the epoch fallback.
                  objects[i - 1] = new Timestamp(0);
                } 
              } else {        
                objects = new Object[values.length];
              }

              for (int j = 0; j < values.length; j++) {
                // A single missing column drops this whole tick rather than logging a partial row.
                if (values[j] == null) {
                  errorListener.lastActionButNotALogDone(
                    self,
                    name,
                    "Periodic log delayed, for column " + j + " (index start from 0)");
                  return;
                }
                objects[j + i] = values[j];
              }

            } else {
              objects = new Object[0];
            }
            // Holding the writer's monitor is required for notify and keeps the queue-full check
            // and removal atomic. While the queue is full, the top record is discarded and the
            // writer woken until this row fits.
            synchronized (database.databaseWriter) {
              while (!database.databaseWriter.queue.putNoWait(self, objects)) {
                self.raiseError("Buffer full, remove top record", null, ErrorListener.DB_BUFFER_FULL);
                database.databaseWriter.removeTopRecord();
                database.databaseWriter.notify();
              }
              database.databaseWriter.notify();
            }
            if (cat.isDebugEnabled()) {
              cat.debug("End PeriodicRecord.run()");
            }
          }
        };
        // No initial delay. A zero or negative product makes Timer throw, which the catch below
        // only logs.
        Database.getTimer().scheduleAtFixedRate(timerTask, 0, self.interval * self.unit);
      }

      // Subscription happens after scheduling, so early ticks see null values and are delayed.
      if (variables != null) {
        subscriber = ServerProcess.getServerProcess().getChannel().subscribe(variables, self);
      }
    } catch (Exception e) {
      cat.error("Error PeriodicRecord Start(): " + e);
    }
  }

  /**
   * Each resource is released only if held and then nulled, so a repeated stop does nothing more.
   */
  public void stop() {
    try {
      if (subscriber != null) {
        ServerProcess.getServerProcess().getChannel().unSubscribe(subscriber);
        subscriber = null;
      }

      if (timerTask != null) {
        timerTask.cancel();
        timerTask = null;
      }
    } catch (Exception e) {
      cat.error(e);
    }
  }

  /**
   * Forwards data notifications to valueChange.
   */
  public void notify(Object var, String key) {
    if (var instanceof IData) {
      valueChange((IData)var, key);
    }
  }

  /**
   * Stores the new value of a logged variable, only when its quality is good.
   */
  public void valueChange(IData value, String key) {
    if (value.getQuality() == 1) {
      int idx = getIndex(key);
      // Keys not in variables give -1 and are ignored.
      if (idx >= 0) {
        values[idx] = value.getString();
      }
    }
  }

  public void initValueChange(IData value, String key) {
    valueChange(value, key);
  }

  /**
   * Linear search returning the first equal name, or -1 with an error log.
   */
  public int getIndex(String key) {
    for (int i = 0; i < variables.length; i++) {
      if (variables[i].equals(key)) {
        return i;
      }
    }
    cat.error("String " + key + " not found");
    return -1;
  }

  public void setErrorListener(ErrorListener errorListener) {
    this.errorListener = errorListener;
  }

  public void raiseError(String msg, Exception ex, int state) {
    String text;


    if (ex != null) {
      if (ex instanceof SQLException) {
        // SQL error codes are also published to the configured SQLError variable, if one is set.
        if (SQLError != null) {
          errorListener.setVariable(SQLError, ((SQLException)ex).getErrorCode());
        }
        text = msg + " (error code " + ((SQLException)ex).getErrorCode() + ") : " + ex.getMessage();
      } else {
        text = msg + "  : " + ex.getMessage();
      }
    } else {
      text = msg;
    }
    RecordState = state;
    errorListener.errorOccurred(self, name, text, state);
  }

  /**
   * Switches the record to user-request mode, so timer ticks queue empty rows.
   */
  public void assignUserReq(String value) {
    if (value == null) {
      cat.fatal("User request is Null!");
      errorListener.errorOccurred(self, name, "User request is Null!", ErrorListener.DB_BAD_CONF);
    }
    userRequest = value;
    isUserRequest = true;
  }

} /* PeriodicRecord */
