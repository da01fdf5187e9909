package com.ixdaro.database.datastore.private_.query.impl;

import com.ixdaro.database.datastore.private_.query.IRowsIterator;
import com.ixdaro.tech.bitmap.internal.IBitmap;
import com.ixdaro.tech.bitmap.internal.IIntIterator;

/**
 * {@link IRowsIterator} over the rows set in a {@link IBitmap}.
 */
public class RowListIterator implements IRowsIterator {

  protected final int size;

  protected IIntIterator iterator;

  /**
   * @param rows
   *     the list of valid row to consider
   */
  public RowListIterator(final IBitmap rows) {
    // The cardinality is read once here, and size() keeps returning this value.
    this.size = rows.cardinality();
    this.iterator = rows.getIterator();
  }

  @Override
  public boolean hasNextRow() {
    return iterator.hasNext();
  }

  @Override
  public int nextRow() {
    return iterator.next();
  }

  @Override
  public void rewind() {
    iterator.rewind();
  }

  @Override
  public int size() {
    return size;
  }

  @Override
  public int size(int limit) {
    // A limit of 0 or less means no limit. For example, 40 rows with a limit of 16 gives 16.
    return limit <= 0 ? size : Math.min(limit, size);
  }

}
