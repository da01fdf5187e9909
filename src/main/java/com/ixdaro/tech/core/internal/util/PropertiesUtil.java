package com.ixdaro.tech.core.internal.util;

import java.util.Properties;

/** Helpers on {@link Properties}. */
public final class PropertiesUtil {

  private PropertiesUtil() {}

  /**
   * @param properties some properties, possibly {@code null}
   * @return a new object holding the same properties (defaults included), changed independently
   */
  public static Properties clone(final Properties properties) {
    final Properties copy = new Properties();
    if (properties != null) {
      for (final String name : properties.stringPropertyNames()) {
        copy.setProperty(name, properties.getProperty(name));
      }
      properties.forEach(copy::putIfAbsent);
    }
    return copy;
  }
}
