/*
 * Runs the service against a live MySQL-compatible server. Each test describes its records with
 * record, column and list, then starts the service through start, which first drops the record
 * tables. It drives the variables on the process channel with set. waitFor then polls the table or
 * a status variable, failing after 20 s. After each test the service is stopped, then the test's
 * own connection is closed.
 */
package com.zentevo.services.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zentevo.data.IData;
import com.zentevo.framework.Configurator;
import com.zentevo.framework.server.ServerProcess;
import com.zentevo.orb.space.Channel;
import com.zentevo.orb.space.ISubscriber;
import com.zentevo.orb.space.ValueListenerSupport;
import com.zentevo.services.database.factories.Oracle8iRequestFactory;

import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Runs the service as the host does, on the MariaDB that the db.* properties name.
 */
public class DatabaseTest {

  static final String SERVER = System.getProperty("db.server", "127.0.0.1");
  static final String PORT = System.getProperty("db.port", "3306");
  static final String NAME = System.getProperty("db.name", "test");
  static final String USER = System.getProperty("db.user", "root");
  static final String PASSWORD = System.getProperty("db.password", "");
  static final Channel channel = ServerProcess.getServerProcess().getChannel();

  Connection sql;
  Database database;

  @Before
  public void open() throws Exception {
    // A separate connection from the service's, so killing the service's connection leaves the
    // test able to query.
    sql = DriverManager.getConnection("jdbc:mysql://" + SERVER + ":" + PORT + "/" + NAME, USER, PASSWORD);
  }

  @After
  public void close() throws Exception {
    if (database != null) {
      database.stop();
    }
    sql.close();
  }

  /** A periodic record of columns a and b, logged every 1.5 s, fed by variables "table.a" and "table.b". */
  static Configurator record(String table, int typeA, int typeB) {
    // put returns the node, so tests override a setting by chaining another put, e.g. SIZE_MAX 2.
    return new Configurator().put("NAME", table).put("INTERVAL", 1500).put("UNIT", Database.MILLISECOND)
      .put("SIZE_MAX", 100).put("STATUS", table + ".status").put("SQL_ERROR", table + ".error")
      .put("VARIABLES", list(column("a", typeA, table + ".a"), column("b", typeB, table + ".b")));
  }

  static Configurator column(String name, int type, String variable) {
    return new Configurator().put("NAME", name).put("TYPE", type).put("VARIABLE", variable);
  }

  static Configurator list(Configurator... items) {
    Configurator list = new Configurator();
    for (int i = 0; i < items.length; i++) {
      list.put(i + "", items[i]);
    }
    return list;
  }

  Database start(String factory, String port, String sourceDatation, Configurator... records) throws Exception {
    for (Configurator record : records) {
      // Only variable records own a table; dropping it makes the service create it again with the
      // column types of this test.
      if (record.getData("VARIABLES") != null) {
        execute("DROP TABLE IF EXISTS " + record.getString("NAME"));
      }
    }
    // The port is a parameter so tests can aim at a port where nothing listens. Keeping the
    // instance in database lets close stop it.
    database = new Database(new Configurator().put("FACTORY", factory).put("SERVER", SERVER).put("PORT", port)
      .put("DATABASE", NAME).put("USER", USER).put("PASSWORD", PASSWORD).put("SOURCE_DATATION", sourceDatation)
      .put("RECORDS", list(records)));
    database.start();
    return database;
  }

  void execute(String request) throws Exception {
    Statement stmt = sql.createStatement();
    stmt.execute(request);
    stmt.close();
  }

  String query(String request) throws Exception {
    Statement stmt = sql.createStatement();
    ResultSet rs = stmt.executeQuery(request);
    StringBuilder text = new StringBuilder();
    while (rs.next()) {
      for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
        // Commas separate columns and semicolons rows, e.g. two rows (3,x) give "3,x;3,x".
        text.append(i > 1 ? "," : text.length() > 0 ? ";" : "").append(rs.getString(i));
      }
    }
    stmt.close();
    return text.toString();
  }

  int rows(String table) throws Exception {
    return Integer.parseInt(query("SELECT COUNT(*) FROM " + table));
  }

  /** The variable's current value, or null when it has none. */
  static String read(String variable) {
    // The array lets the listener hand back a value; it is read after unsubscribing, so only a
    // value delivered while subscribing counts.
    final String[] value = new String[1];
    ISubscriber subscriber = channel.subscribe(variable, new ValueListenerSupport() {
      public void initValueChange(IData data, String key) {
        value[0] = data.getString();
      }
    });
    channel.unSubscribe(subscriber);
    return value[0];
  }

  static void set(String variable, Object value) {
    channel.setValue(variable, value, 1);
  }

  static void waitFor(Callable<Boolean> condition) throws Exception {
    long end = System.currentTimeMillis() + 20000;
    while (!condition.call()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      Thread.sleep(50);
    }
  }

  static void waitStatus(final String variable, final String value) throws Exception {
    waitFor(() -> value.equals(read(variable)));
  }

  static String freePort() throws Exception {
    // Port 0 lets the system pick a free port; closing the socket leaves nothing listening there,
    // so connections fail.
    ServerSocket socket = new ServerSocket(0);
    socket.close();
    return socket.getLocalPort() + "";
  }

  @Test
  public void logsRowsOfItsVariables() throws Exception {
    start("mysql", PORT, "false", record("t_log", Types.DOUBLE, Types.VARCHAR));
    set("t_log.a", 21.5);
    set("t_log.b", "on");
    waitFor(() -> rows("t_log") > 0);
    assertEquals("21.5,on", query("SELECT a, b FROM t_log LIMIT 1"));
    waitStatus("t_log.status", "2");
  }

  /** The writer's Oracle binding, run on MariaDB: a number goes as a double, other text with a dot as text. */
  @Test
  public void bindsOracleValuesWithDotByKind() throws Exception {
    start("mysql", PORT, "false", record("t_dot", Types.DOUBLE, Types.VARCHAR));
    // Swapped after start, so tables and prepared statements keep MySQL's SQL and only later reads
    // of the factory see the Oracle one.
    database.factory = new Oracle8iRequestFactory();
    set("t_dot.a", 1.5);
    set("t_dot.b", "v1.2");
    waitFor(() -> rows("t_dot") > 0);
    assertEquals("1.5,v1.2", query("SELECT a, b FROM t_dot LIMIT 1"));
  }

  /** Fills a table of SIZE_MAX 2, then checks that new rows overwrite the oldest ones. */
  void keepsTableBounded(String sourceDatation) throws Exception {
    // One row every 1.5 s reaches SIZE_MAX 2 in about 3 s; setting a to 3 must then turn both rows
    // into 3,x with the count still 2.
    start("mysql", PORT, sourceDatation, record("t_bound", Types.INTEGER, Types.VARCHAR).put("SIZE_MAX", 2));
    set("t_bound.a", 1);
    set("t_bound.b", "x");
    waitFor(() -> rows("t_bound") == 2);
    set("t_bound.a", 3);
    waitFor(() -> "3,x;3,x".equals(query("SELECT a, b FROM t_bound")));
    assertEquals(2, rows("t_bound"));
    // Checks that every timestamp is within 5 s of the server clock, also when SOURCE_DATATION
    // binds it instead of NOW().
    assertEquals("0", query("SELECT COUNT(*) FROM t_bound WHERE ABS(TIMESTAMPDIFF(SECOND, fchmitimestamp, NOW())) > 5"));
  }

  @Test
  public void overwritesOldestRowOnceFull() throws Exception {
    keepsTableBounded("false");
  }

  @Test
  public void bindsSourceTimestampInInsertAndUpdate() throws Exception {
    keepsTableBounded("true");
  }

  @Test
  public void logsOnTriggerConditionAfterFirstGoodValue() throws Exception {
    start("mysql", PORT, "false", record("t_trig", Types.INTEGER, Types.INTEGER).put("INTERVAL", 0)
      .put("TRIGGER", "t_trig.trigger").put("TRIGGER_CONDITION", 1));
    set("t_trig.a", 1);
    set("t_trig.b", 2);
    // Value 5 is published with 0 as the last argument, the next two with 1; exactly one row must
    // follow.
    channel.setValue("t_trig.trigger", 5, 0);
    set("t_trig.trigger", 6);
    set("t_trig.trigger", 7);
    waitFor(() -> rows("t_trig") == 1);
    set("t_trig.trigger", 6);
    // fchmitimestamp is a TIMESTAMP primary key with whole-second precision by default, so waiting
    // over a second keeps the second row's key apart.
    Thread.sleep(1100);
    set("t_trig.a", 4);
    channel.setValue("t_trig.b", 9, 0);
    set("t_trig.trigger", 8);
    waitFor(() -> rows("t_trig") == 2);
    // The second row 4,2 shows b kept 2 instead of the 9 published with 0 as last argument.
    assertEquals("1,2;4,2", query("SELECT a, b FROM t_trig ORDER BY fchmitimestamp"));
  }

  @Test
  public void runsUserRequestsOnTicksAndTriggers() throws Exception {
    execute("CREATE TABLE IF NOT EXISTS t_user (n INT)");
    execute("DELETE FROM t_user");
    start("mysql", PORT, "false",
      new Configurator().put("NAME", "tick").put("INTERVAL", 1).put("UNIT", Database.SECOND)
        .put("USER_REQUEST", "INSERT INTO t_user VALUES (1)"),
      new Configurator().put("NAME", "trig").put("TRIGGER", "t_user.trigger").put("TRIGGER_CONDITION", 1)
        .put("USER_REQUEST", "INSERT INTO t_user VALUES (2)"));
    set("t_user.trigger", 1);
    set("t_user.trigger", 2);
    waitFor(() -> query("SELECT COUNT(*) FROM t_user WHERE n = 1").compareTo("2") >= 0);
    assertEquals("1", query("SELECT COUNT(*) FROM t_user WHERE n = 2"));
  }

  @Test
  public void reportsDelayAndRefusalAndKeepsLastGoodValue() throws Exception {
    start("mysql", PORT, "false", record("t_status", Types.INTEGER, Types.VARCHAR));
    set("t_status.a", 1);
    // With only a set, the status reaches 20 and no row is written.
    waitStatus("t_status.status", "20");
    assertEquals(0, rows("t_status"));
    set("t_status.b", new String(new char[300]).replace('\0', 'x'));
    waitStatus("t_status.status", "21");
    assertEquals("1406", read("t_status.error"));
    channel.setValue("t_status.a", 99, 0);
    set("t_status.b", "ok");
    waitStatus("t_status.status", "2");
    // a logs as 1, not the 99 published with last argument 0.
    assertEquals("1,ok", query("SELECT a, b FROM t_status"));
  }

  @Test
  public void buffersRowsWhileUnreachable() throws Exception {
    // Set only around start and cleared in finally, so later tests do not see it.
    System.setProperty("database.buffering", "2");
    try {
      set("t_buffer.a", 1);
      set("t_buffer.b", 2);
      // The variables are set before a start that cannot connect, so rows are due while the server
      // is unreachable.
      start("mysql", freePort(), "false", record("t_buffer", Types.INTEGER, Types.INTEGER).put("INTERVAL", 500));
    } finally {
      System.clearProperty("database.buffering");
    }
    waitStatus("t_buffer.status", "23");
    waitFor(() -> !database.databaseWriter.queue.isEmpty());
    waitStatus("t_buffer.status", "50");
  }

  /** Starts a record of integer columns a and b, logged every 1.1 s, and waits for its first row. */
  void startLogging(String table) throws Exception {
    start("mysql", PORT, "false", record(table, Types.INTEGER, Types.INTEGER).put("INTERVAL", 1100));
    set(table + ".a", 1);
    set(table + ".b", 2);
    waitFor(() -> rows(table) > 0);
  }

  @Test
  public void reconnectsAfterConnectionIsKilled() throws Exception {
    startLogging("t_kill");
    // The service's own connection reports its server-side id, which the test connection then
    // kills; two more rows prove it reconnected.
    Statement stmt = database.connection.createStatement();
    ResultSet rs = stmt.executeQuery("SELECT CONNECTION_ID()");
    rs.next();
    execute("KILL CONNECTION " + rs.getLong(1));
    final int killed = rows("t_kill");
    waitFor(() -> rows("t_kill") >= killed + 2);
  }

  @Test
  public void writesNothingAfterStop() throws Exception {
    startLogging("t_stop");
    database.stop();
    int stopped = rows("t_stop");
    set("t_stop.a", 3);
    // The writer must end within 5 s of stop, and no row may appear over 1.5 s, longer than the
    // 1.1 s interval.
    database.writerThread.join(5000);
    assertFalse(database.writerThread.isAlive());
    Thread.sleep(1500);
    assertEquals(stopped, rows("t_stop"));
  }

  @Test
  public void reportsSettingsMistakes() throws Exception {
    start("nosuch", PORT, "false", record("t_nosuch", Types.INTEGER, Types.INTEGER));
    assertNull(database.databaseWriter);
    assertEquals("", query("SHOW TABLES LIKE 't_nosuch'"));
    for (String factory : new String[] {"SQL_Server", "Oracle"}) {
      set("t_" + factory + ".a", 1);
      set("t_" + factory + ".b", 2);
      // Each loop stops its instance itself, because the next start replaces database and close
      // stops only the last one.
      start(factory, freePort(), "false", record("t_" + factory, Types.INTEGER, Types.INTEGER));
      waitStatus("t_" + factory + ".status", "23");
      database.stop();
    }
  }
}
