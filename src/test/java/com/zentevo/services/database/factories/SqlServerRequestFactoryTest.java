/*
 * Checks the SQL Server factory's SQL: GETDATE() for the timestamp when sourceDatation is false,
 * no spaces around "=" in updates, a create ending in ";", and renaming through sp_rename.
 */
package com.zentevo.services.database.factories;

import static com.zentevo.services.database.factories.MySqlRequestFactoryTest.COLUMNS;
import static com.zentevo.services.database.factories.MySqlRequestFactoryTest.SPARSE;
import static org.junit.Assert.assertEquals;

import java.sql.Types;

import org.junit.Test;

public class SqlServerRequestFactoryTest {

  SqlServerRequestFactory factory = new SqlServerRequestFactory();

  @Test
  public void buildsTableAndRowRequests() {
    assertEquals("CREATE TABLE t (fchmitimestamp DATETIME,a INTEGER,b VARCHAR(255));",
      factory.getCreateTableRequest("t", COLUMNS, false));
    assertEquals("INSERT INTO t (fchmitimestamp,a,b) VALUES(GETDATE(),?,?)", factory.getInsertRequest("t", COLUMNS, false));
    assertEquals("INSERT INTO t (fchmitimestamp,a,b) VALUES(?,?,?)", factory.getInsertRequest("t", COLUMNS, true));
    assertEquals("UPDATE t SET fchmitimestamp=GETDATE(), a=?, b=? WHERE fchmitimestamp=?",
      factory.getUpdateRequest("t", COLUMNS, false));
    assertEquals("UPDATE t SET fchmitimestamp=?, a=?, b=? WHERE fchmitimestamp=?",
      factory.getUpdateRequest("t", COLUMNS, true));
  }

  @Test
  public void skipsMissingColumns() {
    // SPARSE, with its null entry 0, must give the same SQL as COLUMNS.
    assertEquals(factory.getCreateTableRequest("t", COLUMNS, true), factory.getCreateTableRequest("t", SPARSE, true));
    assertEquals(factory.getUpdateRequest("t", COLUMNS, true), factory.getUpdateRequest("t", SPARSE, true));
  }

  @Test
  public void renamesThroughStoredProcedure() {
    assertEquals("EXEC sp_rename 't', 'u'", factory.getRenameTableRequest("t", "u"));
  }

  @Test
  public void mapsTypes() {
    assertEquals("BIT", factory.getDBType(Types.BOOLEAN));
    assertEquals("TINYINT", factory.getDBType(Types.TINYINT));
    // A double maps to FLOAT(32) here, unlike DOUBLE for MySQL and DOUBLE PRECISION for Oracle.
    assertEquals("FLOAT(32)", factory.getDBType(Types.DOUBLE));
  }
}
