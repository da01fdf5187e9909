package com.ixdaro.tech.core.internal.monitoring.impl;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;
import lombok.Getter;

/** A named monitor exposing indicators by key. */
@Getter
public abstract class AbstractMonitor {

  /** The name of the monitor. */
  private final String name;

  /** @param name the name of the monitor */
  protected AbstractMonitor(final String name) {
    this.name = name;
  }

  /** Resets the indicators. */
  public abstract void reset();

  /** @return the keys of the indicators */
  public abstract Set<String> getSupportedKeys();

  /**
   * @param key a key
   * @return the class of the indicator of that key
   */
  public abstract Class<?> getIndicatorClass(String key);

  /**
   * @param key a key
   * @return the indicator of that key
   */
  public abstract Object getIndicator(String key);

  /**
   * @param counters counters by name
   * @return one {@code name=value} text per counter, sorted by name
   */
  protected String[] convertResults(final ConcurrentMap<String, AtomicLong> counters) {
    return counters.entrySet().stream()
        .sorted(Map.Entry.comparingByKey())
        .map(e -> e.getKey() + "=" + e.getValue().get())
        .toArray(String[]::new);
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "[" + name + "]";
  }
}
