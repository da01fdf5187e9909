package com.ixdaro.tech.core.api.format;

/**
 * Reads a value from its text.
 *
 * @param <T> type of the values
 */
@FunctionalInterface
public interface IParser<T> {

  /**
   * @param text a text
   * @return the value it describes
   */
  T parse(String text);
}
