/*
 * Checks that factory names match in any case, that oracle and ORACLE_8I give the same Oracle
 * factory, and that an unknown name gives null, the case on which Database.start gives up.
 */
package com.zentevo.services.database;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zentevo.services.database.factories.MySqlRequestFactory;
import com.zentevo.services.database.factories.Oracle8iRequestFactory;
import com.zentevo.services.database.factories.SqlServerRequestFactory;

import org.junit.Test;

public class FactorySelectorTest {

  @Test
  public void selectsFactoryByNameInAnyCase() throws Exception {
    assertTrue(FactorySelector.getFactory("MySQL") instanceof MySqlRequestFactory);
    assertTrue(FactorySelector.getFactory("sql_server") instanceof SqlServerRequestFactory);
    assertTrue(FactorySelector.getFactory("ORACLE_8I") instanceof Oracle8iRequestFactory);
    assertTrue(FactorySelector.getFactory("oracle") instanceof Oracle8iRequestFactory);
    assertNull(FactorySelector.getFactory("postgres"));
  }
}
