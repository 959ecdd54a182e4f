package com.zentevo.util;

/**
 * Stand-in for the host framework's native library: the machine's clock stands in for the
 * device's NTP clock.
 */
public class Jni {

  private static final Jni instance = new Jni();

  public static Jni getInstance() {
    return instance;
  }

  /** The NTP time, in milliseconds since the epoch. */
  public long ntpGetTimestamp() {
    return System.currentTimeMillis();
  }
}
