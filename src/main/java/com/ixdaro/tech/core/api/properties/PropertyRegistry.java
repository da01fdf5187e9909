package com.ixdaro.tech.core.api.properties;

import com.ixdaro.tech.core.api.exceptions.ConfigurationException;

/** Reads the values of the {@link IIxdaRoProperty properties}. */
public final class PropertyRegistry {

  /** Where the values are read from. */
  private static final IIxdaRoPropertyResolver resolver = IIxdaRoPropertyResolver.SYSTEM;

  private PropertyRegistry() {}

  /**
   * @param property the property
   * @return its value, or {@code null} when not set
   */
  public static String getString(final IIxdaRoProperty property) {
    final Object value = resolver.fetch(property);
    return value == null ? null : value.toString().trim();
  }

  /**
   * @param property the property
   * @param defaultValue returned when not set
   * @return its value
   */
  public static String getString(final IIxdaRoProperty property, final String defaultValue) {
    final String value = getString(property);
    return value == null ? defaultValue : value;
  }

  /**
   * @param property the property
   * @param defaultValue returned when not set
   * @return its value
   */
  public static int getInteger(final IIxdaRoProperty property, final int defaultValue) {
    final String value = getString(property);
    if (value == null || value.isEmpty()) {
      return defaultValue;
    }
    try {
      return Integer.parseInt(value);
    } catch (final NumberFormatException e) {
      throw new ConfigurationException(
          "Property " + property.getKey() + " is not an integer: " + value, "Set an integer.", e);
    }
  }

  /**
   * @param property the property
   * @param defaultValue returned when not set
   * @return its value
   */
  public static long getLong(final IIxdaRoProperty property, final long defaultValue) {
    final String value = getString(property);
    if (value == null || value.isEmpty()) {
      return defaultValue;
    }
    try {
      return Long.parseLong(value);
    } catch (final NumberFormatException e) {
      throw new ConfigurationException(
          "Property " + property.getKey() + " is not a long: " + value, "Set an integer.", e);
    }
  }

  /**
   * @param property the property
   * @param defaultValue returned when not set
   * @return its value ({@code true} only for "true", ignoring case)
   */
  public static boolean getBoolean(final IIxdaRoProperty property, final boolean defaultValue) {
    final String value = getString(property);
    return value == null || value.isEmpty() ? defaultValue : Boolean.parseBoolean(value);
  }
}
