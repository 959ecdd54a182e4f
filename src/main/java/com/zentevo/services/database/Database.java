/*
 * Sets up and runs the logging service from its configuration node. start picks a request factory
 * by the FACTORY name and gives it the connection settings. It creates the daemon timer and the
 * DatabaseWriter, then builds one record per RECORDS entry from the SQL the factory makes. connect
 * creates missing tables and prepares every statement on one shared connection. Success starts the
 * writer thread; failure schedules retries on the timer. When the writer leaves its loop it calls
 * reconnect, and the next successful attempt waits for that thread to end before starting a new
 * writer. Record callbacks publish status codes on the server process channel.
 */
package com.zentevo.services.database;

import com.zentevo.framework.Configurator;
import com.zentevo.framework.server.ServerProcess;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Category;

/**
 * The service that the host's server process creates and starts: it builds the factory, the writer
 * and the records from its configuration, and holds the connection that they share.
 */
public class Database implements ErrorListener {

  static final Category cat = Category.getInstance(Database.class.getName());
  /** Interval units of a periodic record: its period is interval * unit milliseconds. */
  public static final int MILLISECOND = 1;
  public static final int SECOND = 1000;
  public static final int MINUTE = 60000;
  public static final int HOUR = 3600000;
  /** Milliseconds between two connection attempts. */
  static final long RECONNECT_DELAY = 2000;

  private static Timer timer;

  SQLRequestFactoryInterface factory;
  boolean sourceDatation;
  DatabaseWriter databaseWriter;
  Connection connection;
  Thread writerThread;
  private final Configurator config;
  private final List<PeriodicRecord> records = new ArrayList<PeriodicRecord>();

  public Database(Configurator config) {
    this.config = config;
  }

  public static Timer getTimer() {
    return timer;
  }

  public void start() {
    try {
      factory = FactorySelector.getFactory(config.getString("FACTORY"));
    } catch (SQLException e) {
      cat.error("Could not create the factory: " + e);
    }
    // An unknown name gives null, as the selector test shows for postgres. Returning here, before
    // the timer, writer and records exist, leaves databaseWriter null, and that lets stop return
    // before touching the timer.
    if (factory == null) {
      cat.error("Unknown FACTORY " + config.getString("FACTORY") + ", the service does not start");
      return;
    }
    factory.setServerName(config.getString("SERVER"));
    factory.setPort(config.getString("PORT"));
    factory.setDatabaseName(config.getString("DATABASE"));
    factory.setUser(config.getString("USER"));
    factory.setPassword(config.getString("PASSWORD"));
    // Case-sensitive: only the exact string true turns it on, and a missing setting gives false.
    sourceDatation = "true".equals(config.getString("SOURCE_DATATION"));
    timer = new Timer("Database", true);
    databaseWriter = new DatabaseWriter(this);

    Configurator nodes = (Configurator) config.getData("RECORDS");
    for (int i = 0; i < nodes.size(); i++) {
      records.add(createRecord((Configurator) nodes.getData(i + "")));
    }
    // Connecting must follow record creation because connect prepares the records' statements. On
    // failure the first retry runs RECONNECT_DELAY (2 s) later, and the records are started in
    // both cases.
    if (connect()) {
      startWriter();
    } else {
      retryConnect();
    }
    for (PeriodicRecord record : records) {
      record.start();
    }
  }

  /**
   * A USER_REQUEST entry runs that SQL as given and has no table or column variables. Any other
   * entry needs a VARIABLES list, from which the factory builds its table, index, insert, update
   * and oldest-row SQL. A TRIGGER name selects TriggeredRecord, the only kind that receives
   * TRIGGER_CONDITION.
   */
  private PeriodicRecord createRecord(Configurator node) {
    String name = node.getString("NAME");
    String trigger = node.getString("TRIGGER");
    int condition = node.getInt("TRIGGER_CONDITION");
    String status = node.getString("STATUS");
    String sqlError = node.getString("SQL_ERROR");
    String userRequest = node.getString("USER_REQUEST");
    PeriodicRecord record;
    if (userRequest != null) {
      record = trigger == null ? new PeriodicRecord(this, name, status, sqlError)
        : new TriggeredRecord(this, name, trigger, condition, status, sqlError);
    } else {
      Configurator columns = (Configurator) node.getData("VARIABLES");
      String[] variables = new String[columns.size()];
      for (int i = 0; i < variables.length; i++) {
        variables[i] = ((Configurator) columns.getData(i + "")).getString("VARIABLE");
      }
      record = trigger == null ? new PeriodicRecord(this, name, variables, status, sqlError)
        : new TriggeredRecord(this, name, trigger, condition, variables, status, sqlError);
      record.createRequest = factory.getCreateTableRequest(name, columns, sourceDatation);
      record.createIndexRequest = factory.getCreateTableIndexRequest(name);
      record.insertRequest = factory.getInsertRequest(name, columns, sourceDatation);
      record.updateRequest = factory.getUpdateRequest(name, columns, sourceDatation);
      record.oldestRequest = factory.getOldestRowRequest(name);
    }
    record.envRequest = factory.getEnvRequest(name);
    record.interval = node.getInt("INTERVAL");
    record.unit = node.getInt("UNIT");
    // Periodic only for a positive INTERVAL; the period is interval * unit ms, e.g. 1500 with
    // MILLISECOND is 1.5 s.
    record.isPeriodic = record.interval > 0;
    record.sizeMax = node.getInt("SIZE_MAX");
    record.setErrorListener(this);
    if (userRequest != null) {
      record.assignUserReq(userRequest);
    }
    return record;
  }

  /**
   * Opens the connection, creates the missing tables and prepares each record's statements. On
   * failure, each record reports DB_BAD_CONN.
   */
  private boolean connect() {
    try {
      connection = factory.getConnection();
      for (PeriodicRecord record : records) {
        // Session settings run on the shared connection before statements are prepared, once per
        // record; the MySQL factory returns an empty one, which is skipped.
        if (record.envRequest.length() > 0) {
          execute(record.envRequest);
        }
        if (record.isUserRequest) {
          record.userStmt = connection.prepareStatement(record.userRequest);
          continue;
        }
        // The row count doubles as an existence probe: any SQLException from it, whatever the
        // cause, leads to creating the table and index. A failing create falls to the outer catch
        // and fails the whole attempt.
        try {
          countLinesTable(record);
        } catch (SQLException e) {
          cat.info("Creating table " + record.name);
          execute(record.createRequest);
          execute(record.createIndexRequest);
        }
        record.insertStmt = connection.prepareStatement(record.insertRequest);
        record.updateStmt = connection.prepareStatement(record.updateRequest);
        record.oldestRowStmt = connection.prepareStatement(record.oldestRequest);
      }
      return true;
    } catch (SQLException e) {
      close();
      for (PeriodicRecord record : records) {
        record.raiseError("Could not connect to the database", e, DB_BAD_CONN);
      }
      return false;
    }
  }

  private void execute(String sql) throws SQLException {
    Statement stmt = connection.createStatement();
    try {
      stmt.execute(sql);
    } finally {
      stmt.close();
    }
  }

  /**
   * COUNT(*) yields one row, so next is not checked; closing the statement also closes its result
   * set under JDBC.
   */
  int countLinesTable(PeriodicRecord record) throws SQLException {
    Statement stmt = connection.createStatement();
    try {
      ResultSet rs = stmt.executeQuery(factory.getCountLineRequest(record.name));
      rs.next();
      return rs.getInt(1);
    } finally {
      stmt.close();
    }
  }

  /**
   * A Thread can be started only once, so each start wraps the same DatabaseWriter, and its queue,
   * in a new thread.
   */
  private void startWriter() {
    writerThread = new Thread(databaseWriter, "DatabaseWriter");
    writerThread.start();
  }

  /**
   * Called by the writer once it has left its loop: rows queued meanwhile wait in its queue.
   */
  void reconnect() {
    close();
    retryConnect();
  }

  /** Tries to connect on the shared timer until it succeeds, then runs the writer again. */
  private void retryConnect() {
    // Captured now, while it still names the writer that called reconnect (null on the first
    // start), so the new writer starts only after the old one ends.
    final Thread oldWriter = writerThread;
    // Fixed delay: first attempt 2 s from now, then 2 s after each failure. It runs on the timer's
    // single thread, so a join here holds up that timer's other tasks.
    timer.schedule(new TimerTask() {
      public void run() {
        if (!connect()) {
          return;
        }
        cancel();
        try {
          if (oldWriter != null) {
            oldWriter.join();
          }
        } catch (InterruptedException e) {
          cat.error(e);
        }
        startWriter();
      }
    }, RECONNECT_DELAY, RECONNECT_DELAY);
  }

  private void close() {
    try {
      if (connection != null) {
        connection.close();
      }
    } catch (SQLException e) {
      cat.warn("Could not close the connection: " + e);
    }
  }

  public void stop() {
    for (PeriodicRecord record : records) {
      record.stop();
    }
    if (databaseWriter == null) {
      return;
    }
    databaseWriter.stop();
    // notify needs the writer's monitor, or it throws IllegalMonitorStateException; it wakes a
    // writer waiting on that object.
    synchronized (databaseWriter) {
      databaseWriter.notify();
    }
    close();
    // Also drops a connection retry that has not yet run.
    timer.cancel();
  }

  public void errorOccurred(PeriodicRecord record, String targetEntity, String errorInfo, int errorStatus) {
    cat.error(targetEntity + ": " + errorInfo);
    setVariable(record.Status, errorStatus);
  }

  public void lastActionDone(PeriodicRecord record) {
    record.RecordState = DB_STAT_ENDLOG;
    setVariable(record.Status, DB_STAT_ENDLOG);
  }

  public void lastActionButNotALogDone(PeriodicRecord record, String targetEntity, String infos) {
    cat.info(targetEntity + ": " + infos);
    setVariable(record.Status, DB_LOG_DELAYED);
  }

  public void resetError(PeriodicRecord record) {
    record.RecordState = NO_ERROR;
  }

  public void setVariable(String name, int value) {
    if (name != null) {
      ServerProcess.getServerProcess().getChannel().setValue(name, Integer.valueOf(value), 1);
    }
  }
}
