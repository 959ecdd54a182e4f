package com.zentevo.data;

/**
 * Stand-in for the host framework's structured data: entries looked up by key.
 */
public interface IMultiData {

  int size();

  Object getData(String key);
}
