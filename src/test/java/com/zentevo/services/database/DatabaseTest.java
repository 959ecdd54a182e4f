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
      if (record.getData("VARIABLES") != null) {
        execute("DROP TABLE IF EXISTS " + record.getString("NAME"));
      }
    }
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
}
