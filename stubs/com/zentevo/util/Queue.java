package com.zentevo.util;

import java.util.ArrayDeque;

/**
 * Stand-in for the host framework's queue: a bounded, thread-safe FIFO.
 */
public class Queue {

  private final ArrayDeque<Object> items = new ArrayDeque<Object>();
  private final int capacity;

  public Queue(int capacity) {
    this.capacity = capacity;
  }

  /** Puts both objects, in order, only when two slots are free; returns false otherwise. */
  public synchronized boolean putNoWait(Object first, Object second) {
    if (items.size() + 2 > capacity) {
      return false;
    }
    items.addLast(first);
    items.addLast(second);
    return true;
  }

  /** Takes the oldest object, or null when the queue is empty. */
  public synchronized Object get() {
    return items.pollFirst();
  }

  public synchronized boolean isEmpty() {
    return items.isEmpty();
  }

  public synchronized void clear() {
    items.clear();
  }
}
