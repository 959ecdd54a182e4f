package com.zentevo.framework;

import com.zentevo.data.IMultiData;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the host framework's configuration node: named values and child nodes. A list is a
 * node whose keys are "0", "1", and so on.
 */
public class Configurator implements IMultiData {

  private final Map<String, Object> entries = new LinkedHashMap<String, Object>();

  /** Puts a value or a child node; returns this node, so that puts can be chained. */
  public Configurator put(String key, Object value) {
    entries.put(key, value);
    return this;
  }

  public Object getData(String key) {
    return entries.get(key);
  }

  public int size() {
    return entries.size();
  }

  /** Returns null when the key is missing. */
  public String getString(String key) {
    Object value = entries.get(key);
    return value == null ? null : value.toString();
  }

  /** Returns 0 when the key is missing. */
  public int getInt(String key) {
    Object value = entries.get(key);
    if (value == null) {
      return 0;
    }
    return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString().trim());
  }
}
