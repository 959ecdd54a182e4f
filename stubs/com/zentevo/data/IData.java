package com.zentevo.data;

/**
 * Stand-in for the host framework's variable value: a value with its quality (1 good, 0 bad).
 */
public interface IData {

  int getQuality();

  String getString();

  double getDouble();
}
