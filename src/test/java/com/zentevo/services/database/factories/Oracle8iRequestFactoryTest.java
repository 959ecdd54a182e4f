/*
 * Checks the Oracle factory's SQL: SYSTIMESTAMP replaces the timestamp placeholder when
 * sourceDatation is false, the null entry of SPARSE is skipped, and JDBC types map to Oracle
 * types.
 */
package com.zentevo.services.database.factories;

import static com.zentevo.services.database.factories.MySqlRequestFactoryTest.COLUMNS;
import static com.zentevo.services.database.factories.MySqlRequestFactoryTest.SPARSE;
import static org.junit.Assert.assertEquals;

import java.sql.Types;

import org.junit.Test;

public class Oracle8iRequestFactoryTest {

  @Test
  public void buildsRowAndSessionRequests() throws Exception {
    Oracle8iRequestFactory factory = new Oracle8iRequestFactory();
    assertEquals("INSERT INTO t(fchmitimestamp,a,b) VALUES( SYSTIMESTAMP,?,?)", factory.getInsertRequest("t", COLUMNS, false));
    assertEquals("INSERT INTO t(fchmitimestamp,a,b) VALUES(?,?,?)", factory.getInsertRequest("t", COLUMNS, true));
    assertEquals("UPDATE t SET fchmitimestamp = SYSTIMESTAMP, a = ?, b = ? WHERE fchmitimestamp = ?",
      factory.getUpdateRequest("t", COLUMNS, false));
    assertEquals("UPDATE t SET fchmitimestamp = ?, a = ?, b = ? WHERE fchmitimestamp = ?",
      factory.getUpdateRequest("t", COLUMNS, true));
    // A session setting that Database.connect runs on the shared connection once per record before
    // preparing its statements.
    assertEquals("ALTER SESSION SET NLS_NUMERIC_CHARACTERS = ',.'", factory.getEnvRequest("t"));
  }

  @Test
  public void skipsMissingColumns() throws Exception {
    Oracle8iRequestFactory factory = new Oracle8iRequestFactory();
    assertEquals(factory.getInsertRequest("t", COLUMNS, true), factory.getInsertRequest("t", SPARSE, true));
    assertEquals(factory.getUpdateRequest("t", COLUMNS, true), factory.getUpdateRequest("t", SPARSE, true));
  }

  @Test
  public void mapsTypes() throws Exception {
    Oracle8iRequestFactory factory = new Oracle8iRequestFactory();
    // SMALLINT and BIGINT both widen or narrow to INTEGER.
    assertEquals("INTEGER", factory.getDBType(Types.SMALLINT));
    assertEquals("INTEGER", factory.getDBType(Types.BIGINT));
    assertEquals("DOUBLE PRECISION", factory.getDBType(Types.DOUBLE));
    assertEquals("NUMBER(1)", factory.getDBType(Types.BOOLEAN));
    assertEquals("DATE", factory.getDBType(Types.DATE));
  }
}
