/*
 * Checks the MySQL factory's SQL text, column by column. With sourceDatation false the timestamp
 * is NOW() in the SQL; with true it becomes the first placeholder. An update binds the new
 * timestamp, then the columns, then the old timestamp in WHERE.
 */
package com.zentevo.services.database.factories;

import static org.junit.Assert.assertEquals;

import com.zentevo.framework.Configurator;

import java.sql.Types;

import org.junit.Test;

public class MySqlRequestFactoryTest {

  static final Configurator COLUMNS = new Configurator()
    .put("0", new Configurator().put("NAME", "a").put("TYPE", Types.INTEGER).put("VARIABLE", "va"))
    .put("1", new Configurator().put("NAME", "b").put("TYPE", Types.VARCHAR).put("VARIABLE", "vb"));
  /** The same columns after a missing entry 0. */
  static final Configurator SPARSE = new Configurator().put("0", null)
    .put("1", COLUMNS.getData("0")).put("2", COLUMNS.getData("1"));

  MySqlRequestFactory factory = new MySqlRequestFactory();

  @Test
  public void buildsTableAndRowRequests() {
    assertEquals("CREATE TABLE t (fchmitimestamp TIMESTAMP NOT NULL,a INTEGER,b VARCHAR(255))",
      factory.getCreateTableRequest("t", COLUMNS, false));
    // Rows are keyed by their timestamp, which is how an update finds the oldest row.
    assertEquals("ALTER TABLE t ADD PRIMARY KEY (fchmitimestamp)", factory.getCreateTableIndexRequest("t"));
    assertEquals("INSERT INTO t(fchmitimestamp,a,b) VALUES(NOW(),?,?)", factory.getInsertRequest("t", COLUMNS, false));
    assertEquals("INSERT INTO t(fchmitimestamp,a,b) VALUES(?,?,?)", factory.getInsertRequest("t", COLUMNS, true));
    assertEquals("UPDATE t SET fchmitimestamp = NOW(), a = ?, b = ? WHERE fchmitimestamp = ?",
      factory.getUpdateRequest("t", COLUMNS, false));
    assertEquals("UPDATE t SET fchmitimestamp = ?, a = ?, b = ? WHERE fchmitimestamp = ?",
      factory.getUpdateRequest("t", COLUMNS, true));
  }

  @Test
  public void skipsMissingColumns() {
    assertEquals(factory.getCreateTableRequest("t", COLUMNS, true), factory.getCreateTableRequest("t", SPARSE, true));
    assertEquals(factory.getInsertRequest("t", COLUMNS, true), factory.getInsertRequest("t", SPARSE, true));
    assertEquals(factory.getUpdateRequest("t", COLUMNS, true), factory.getUpdateRequest("t", SPARSE, true));
  }

  @Test
  public void buildsMaintenanceRequests() {
    assertEquals("SELECT MIN(fchmitimestamp) FROM t", factory.getOldestRowRequest("t"));
    assertEquals("SELECT COUNT(*) FROM t", factory.getCountLineRequest("t"));
    assertEquals("DROP TABLE t", factory.getDropTableRequest("t"));
    assertEquals("ALTER TABLE t RENAME u", factory.getRenameTableRequest("t", "u"));
    assertEquals("TRUNCATE TABLE t", factory.getDeleteTableRequest("t"));
    // An empty session request, which Database.connect skips.
    assertEquals("", factory.getEnvRequest("t"));
  }

  @Test
  public void mapsTypes() {
    assertEquals("SMALLINT", factory.getDBType(Types.BOOLEAN));
    assertEquals("DOUBLE", factory.getDBType(Types.DOUBLE));
    assertEquals("DATETIME", factory.getDBType(Types.DATE));
    // Types with no mapping of their own, such as CLOB, become VARCHAR(255).
    assertEquals("VARCHAR(255)", factory.getDBType(Types.CLOB));
  }
}
