package com.zentevo.orb.space;

import com.zentevo.data.IData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the host framework's data-space channel: keeps each variable's last value and
 * hands new values to the subscribers of that name. Listeners are called outside its lock.
 */
public class Channel {

  private final Map<String, IData> values = new HashMap<String, IData>();
  private final List<Subscription> subscriptions = new ArrayList<Subscription>();

  /** Subscribes to the named variables; those that already have a value go to initValueChange. */
  public ISubscriber subscribe(String[] names, ValueListener listener) {
    Subscription subscription = new Subscription(names, listener);
    Map<String, IData> kept = new HashMap<String, IData>();
    synchronized (this) {
      subscriptions.add(subscription);
      for (String name : names) {
        if (values.containsKey(name)) {
          kept.put(name, values.get(name));
        }
      }
    }
    for (Map.Entry<String, IData> entry : kept.entrySet()) {
      listener.initValueChange(entry.getValue(), entry.getKey());
    }
    return subscription;
  }

  public ISubscriber subscribe(String name, ValueListener listener) {
    return subscribe(new String[] {name}, listener);
  }

  public synchronized void unSubscribe(ISubscriber subscriber) {
    subscriptions.remove(subscriber);
  }

  /** Sets a variable's value and quality (1 good, 0 bad), keeps it and tells its subscribers. */
  public void setValue(String name, Object value, int quality) {
    IData data = new Value(value, quality);
    List<Subscription> targets = new ArrayList<Subscription>();
    synchronized (this) {
      values.put(name, data);
      for (Subscription subscription : subscriptions) {
        if (subscription.names.contains(name)) {
          targets.add(subscription);
        }
      }
    }
    for (Subscription subscription : targets) {
      subscription.listener.valueChange(data, name);
    }
  }

  private static class Subscription implements ISubscriber {
    final List<String> names;
    final ValueListener listener;

    Subscription(String[] names, ValueListener listener) {
      this.names = Arrays.asList(names);
      this.listener = listener;
    }
  }

  private static class Value implements IData {
    private final Object value;
    private final int quality;

    Value(Object value, int quality) {
      this.value = value;
      this.quality = quality;
    }

    public int getQuality() {
      return quality;
    }

    public String getString() {
      return String.valueOf(value);
    }

    public double getDouble() {
      return value instanceof Number ? ((Number) value).doubleValue() : Double.parseDouble(getString());
    }
  }
}
