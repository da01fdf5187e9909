package com.ixdaro.database.sql.internal.jdbc.reader;

import com.ixdaro.database.sql.internal.jdbc.IResultSetReader;

import lombok.Getter;

/**
 * Reads one column of a result set.
 */
public abstract class ASingleResultSetReader implements IResultSetReader {

  /** The JDBC index (from 1) of the column. */
  @Getter private final int index;

  protected ASingleResultSetReader(final int index) {
    this.index = index;
  }
}
