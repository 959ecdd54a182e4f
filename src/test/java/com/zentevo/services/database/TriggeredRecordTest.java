/*
 * Drives a TriggeredRecord with no connection: a hand-made writer, one variable preset to "1",
 * trigger values fed through triggerChange, then the writer queue drained.
 */
package com.zentevo.services.database;

import static org.junit.Assert.assertEquals;

import com.zentevo.data.IData;
import com.zentevo.framework.Configurator;

import org.junit.Test;

public class TriggeredRecordTest {

  /** Feeds the trigger values (a negative one has bad quality) and counts the rows queued. */
  static int rowsQueued(int condition, double... triggerValues) {
    Database database = new Database(new Configurator());
    database.databaseWriter = new DatabaseWriter(database);
    TriggeredRecord record = new TriggeredRecord(database, "t", "trig", condition, new String[] {"v"}, null, null);
    record.setErrorListener(database);
    record.values[0] = "1";
    for (final double value : triggerValues) {
      record.triggerChange(new IData() {
        public int getQuality() {
          // A negative input gives quality 0 and, through getDouble, its absolute value, so -5 is
          // a bad 5.
          return value < 0 ? 0 : 1;
        }

        public String getString() {
          return value + "";
        }

        public double getDouble() {
          return Math.abs(value);
        }
      }, "trig");
    }
    int rows = 0;
    while (database.databaseWriter.queue.get() != null) {
      rows++;
    }
    // Counts queue items until get returns null; one row is counted as two items.
    return rows / 2;
  }

  @Test
  public void firesOnConditionOnlyAfterFirstGoodValue() {
    assertEquals(1, rowsQueued(0, -5, 6, 6, 7));
    assertEquals(1, rowsQueued(1, -5, 6, 5, 7));
    assertEquals(1, rowsQueued(2, -5, 4, 5, 3));
    assertEquals(1, rowsQueued(3, -5, 5, -5));
    // Condition 4 with 5, 6 and a bad 5 queues nothing, whereas each case above queues one row.
    assertEquals(0, rowsQueued(4, 5, 6, -5));
  }
}
