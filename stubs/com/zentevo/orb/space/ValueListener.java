package com.zentevo.orb.space;

import com.zentevo.data.IData;

/**
 * Stand-in for the host framework's listener of variable values.
 */
public interface ValueListener {

  /** Called with each new value of a subscribed variable. */
  void valueChange(IData value, String key);

  /** Called on subscription with the value the variable already has. */
  void initValueChange(IData value, String key);
}
