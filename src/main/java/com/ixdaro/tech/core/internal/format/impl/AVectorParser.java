package com.ixdaro.tech.core.internal.format.impl;

import com.ixdaro.tech.core.api.format.IParser;

/**
 * Base of the parsers of vectors written as values separated by a delimiter.
 *
 * @param <T> type of the vectors
 */
public abstract class AVectorParser<T> implements IParser<T> {

  /** The delimiter used when none is given. */
  public static final char DEFAULT_DELIMITER = ';';

  /** @return the delimiter used when none is given */
  public static char getDefaultDelimiter() {
    return DEFAULT_DELIMITER;
  }
}
