/*
 * Logs a row when a separate trigger variable changes in the configured way, not on a timer.
 * start() runs the parent setup and then subscribes to the trigger, whose updates go to
 * triggerChange. triggerChange compares the new reading with the previous one, builds the row like
 * the periodic task, and queues it to the shared writer under its monitor.
 */
package com.zentevo.services.database;

import com.zentevo.data.IData;
import com.zentevo.framework.TFProcess;
import com.zentevo.framework.server.ServerProcess;
import com.zentevo.orb.space.ISubscriber;
import com.zentevo.orb.space.ValueListenerSupport;
import com.zentevo.util.Jni;

import java.sql.Timestamp;

import org.apache.log4j.Category;

/**
 *
 * Record that is logged when its trigger variable meets the trigger condition.
 *
 * This class is used by Database
 */

public class TriggeredRecord extends PeriodicRecord {

  private static final Category cat = Category.getInstance(TriggeredRecord.class.getName());
  private int triggerCondition;
  private double value;
  /**
   * No condition fires until the trigger has delivered at least one good-quality value.
   */
  private boolean firstGoodValueArrived = false;
  ISubscriber triggerSubscriber;
  String trigger;

  TriggeredRecord(Database parent, String recordName, String trigger, int triggerCondition, String status, String sqlError) {
    super(parent, recordName, status, sqlError);
    this.trigger = trigger;
    this.triggerCondition = triggerCondition;
  }

  TriggeredRecord(Database parent, String recordName, String trigger, int triggerCondition, String[] variables, String status, String sqlError) {
    super(parent, recordName, variables, status, sqlError);
    this.trigger = trigger;
    this.triggerCondition = triggerCondition;
  }

  public void start() {

    // The parent only schedules a timer when isPeriodic is set, but it still subscribes to the
    // logged variables.
    super.start();

    // Both the initial and later updates of the trigger go through triggerChange.
    triggerSubscriber = TFProcess.getProcess().getChannel().subscribe(trigger, new ValueListenerSupport() {

      public void initValueChange(IData var, String key) {
        if (key.equals(trigger)) {
          triggerChange(var, key);
        }
      }

      public void valueChange(IData var, String key) {
        if (key.equals(trigger)) {
          triggerChange(var, key);
        }
      }
    });
  }

  public void stop() {
    try {

      // The trigger subscription is released before the parent's, and one exception skips the
      // rest.
      ServerProcess.getServerProcess().getChannel().unSubscribe(triggerSubscriber);
      triggerSubscriber = null;

      super.stop();
    } catch (Exception e) {
      cat.error(e);
    }
  }

  public void triggerChange(IData value, String key) {

    double newValue = value.getDouble();
    boolean fireLog = false;

    // Condition 0 fires on any change, 1 on a rise, 2 on a fall, and 3 when the new quality is 0.
    // From 5 to 7, conditions 0 and 1 fire, but 2 does not. Other codes never fire.
    switch (triggerCondition) {
      case 0:
        fireLog = ((newValue != this.value) && firstGoodValueArrived);
        break;
      case 1:
        fireLog = ((newValue > this.value) && firstGoodValueArrived);
        break;
      case 2:
        fireLog = ((newValue < this.value) && firstGoodValueArrived);
        break;
      case 3:
        fireLog = ((value.getQuality() == 0) && firstGoodValueArrived);
        break;
    }

    // The previous reading is updated even for bad-quality values, so later comparisons use it.
    this.value = newValue;
    // Set after the check, so the first good value itself never logs.
    if (value.getQuality() == 1) {
      firstGoodValueArrived = true;
    }

    if (fireLog) {

      int i = 0;
      Object[] objects;

      // Same row layout as the periodic task: an optional leading timestamp, then one slot per
      // variable.
      if (!isUserRequest) {
        if (database.sourceDatation) {
          objects = new Object[values.length + 1];
          try {
            objects[i++] = new Timestamp(Jni.getInstance().ntpGetTimestamp());
          } catch (Exception e) {
            cat.error("date time parse exception on Jni.getInstance().ntpGetDateTime()");
            // i was incremented before the timestamp call, so this writes slot 0.
            objects[i - 1] = new Timestamp(0);
          }
        } else {
          objects = new Object[values.length];
        }

        for (int j = 0; j < values.length; j++) {
          // A missing column drops this trigger event, which is not retried later.
          if (values[j] == null) {
            errorListener.lastActionButNotALogDone(
              this,
              key,
              "Triggered log delayed, for column " + j + " (index start from 0)");
            return;
          }
          objects[j + i] = values[j];
        }
      } else {
        objects = new Object[0];
      }
      synchronized (database.databaseWriter) {
        // Makes room by discarding top records until this row is accepted, waking the writer each
        // time.
        while (!database.databaseWriter.queue.putNoWait(self, objects)) {
          self.raiseError("Buffer full, remove top record", null, ErrorListener.DB_BUFFER_FULL);
          database.databaseWriter.removeTopRecord();
          database.databaseWriter.notify();
        }

        cat.debug("Trigger Changed:: " + key + " Notify writer.");
        database.databaseWriter.notify();
      }
    }
  }
} /* TriggeredRecord */
