/*
 * Walks an in-memory list of rows one at a time and builds each record from the row's values
 * through the format. The position starts before the first row: next advances it, and getRecord
 * reads the row it is on.
 */
package com.ixdaro.database.sql.internal.jdbc.query;

import com.ixdaro.tech.records.api.IRecordFormat;
import com.ixdaro.tech.records.api.IRecordReader;
import com.ixdaro.tech.records.internal.cursor.ACursor;

import java.util.List;
import java.util.NoSuchElementException;

/**
 * A cursor on rows read from a result set.
 */
public class JdbcRowsCursor extends ACursor {

  private final IRecordFormat format;
  private final List<Object[]> rows;
  /**
   * -1 means before the first row. getCurrentRow returns the position as is, so the first row is
   * 0.
   */
  private int current = -1;

  public JdbcRowsCursor(final IRecordFormat format, final List<Object[]> rows) {
    this.format = format;
    this.rows = rows;
  }

  @Override
  public boolean next() {
    if (!hasNext()) {
      return false;
    }
    current++;
    return true;
  }

  @Override
  public boolean hasNext() {
    // With 3 rows, hasNext is true at positions -1, 0 and 1 and false at 2; an empty list gives
    // false at once.
    return current + 1 < rows.size();
  }

  @Override
  public IRecordReader getRecord() {
    // This also rejects a call made before the first next.
    if (current < 0 || current >= rows.size()) {
      throw new NoSuchElementException("The cursor is not on a row.");
    }
    return format.newRecord(rows.get(current));
  }

  @Override
  public int getCurrentRow() {
    return current;
  }

  @Override
  public IRecordFormat getRecordFormat() {
    return format;
  }
}
