package com.zentevo.framework.server;

import com.zentevo.data.IData;
import com.zentevo.framework.Configurator;
import com.zentevo.orb.space.Channel;
import com.zentevo.orb.space.ValueListenerSupport;
import com.zentevo.services.database.Database;

import java.sql.Types;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Example that plays the host framework's part: it configures and starts the service, feeds its
 * variables for about ten seconds while it prints the records' statuses, then stops it.
 */
public class Example {

  public static void main(String[] args) throws Exception {
    BasicConfigurator.configure();
    Logger.getRootLogger().setLevel(Level.WARN);
    Channel channel = ServerProcess.getServerProcess().getChannel();

    Configurator columns = new Configurator()
      .put("0", new Configurator().put("NAME", "temperature").put("TYPE", Types.DOUBLE).put("VARIABLE", "boiler.temperature"))
      .put("1", new Configurator().put("NAME", "pressure").put("TYPE", Types.DOUBLE).put("VARIABLE", "boiler.pressure"));
    Configurator records = new Configurator()
      .put("0", new Configurator().put("NAME", "example_periodic").put("VARIABLES", columns)
        .put("INTERVAL", 1).put("UNIT", Database.SECOND).put("SIZE_MAX", 5)
        .put("STATUS", "periodic.status").put("SQL_ERROR", "periodic.error"))
      .put("1", new Configurator().put("NAME", "example_triggered").put("VARIABLES", columns)
        .put("TRIGGER", "boiler.alarm").put("TRIGGER_CONDITION", 1).put("SIZE_MAX", 100)
        .put("STATUS", "triggered.status").put("SQL_ERROR", "triggered.error"));
    Database database = new Database(new Configurator().put("FACTORY", "mysql")
      .put("SERVER", System.getProperty("db.server", "127.0.0.1"))
      .put("PORT", System.getProperty("db.port", "3306"))
      .put("DATABASE", System.getProperty("db.name", "test"))
      .put("USER", System.getProperty("db.user", "root"))
      .put("PASSWORD", System.getProperty("db.password", ""))
      .put("RECORDS", records));

    final Map<String, String> statuses = new TreeMap<String, String>();
    channel.subscribe(new String[] {"periodic.status", "triggered.status"}, new ValueListenerSupport() {
      public void valueChange(IData value, String key) {
        synchronized (statuses) {
          statuses.put(key, value.getString());
        }
      }
    });

    database.start();
    for (int second = 0; second < 10; second++) {
      channel.setValue("boiler.temperature", 20 + second * 0.5, 1);
      channel.setValue("boiler.pressure", 1 + second * 0.1, 1);
      channel.setValue("boiler.alarm", second == 3 || second == 7 ? 1 : 0, 1);
      Thread.sleep(1000);
      synchronized (statuses) {
        System.out.println("second " + second + ": " + statuses);
      }
    }
    database.stop();
  }
}
