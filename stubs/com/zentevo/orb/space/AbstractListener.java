package com.zentevo.orb.space;

/**
 * Stand-in for the host framework's generic notification listener.
 */
public interface AbstractListener {

  void notify(Object var, String key);
}
