package com.zentevo.framework;

/**
 * Stand-in for the host framework's settings: reads them from Java system properties (-Dkey=value).
 */
public class FCHMIConfig {

  public static String getProperty(String key) {
    return System.getProperty(key);
  }

  public static String getProperty(String key, String defaultValue) {
    return System.getProperty(key, defaultValue);
  }
}
