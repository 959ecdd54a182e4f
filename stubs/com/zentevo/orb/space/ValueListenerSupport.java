package com.zentevo.orb.space;

import com.zentevo.data.IData;

/**
 * Stand-in for the host framework's ValueListener adapter: both calls do nothing until overridden.
 */
public class ValueListenerSupport implements ValueListener {

  public void valueChange(IData value, String key) {
  }

  public void initValueChange(IData value, String key) {
  }
}
