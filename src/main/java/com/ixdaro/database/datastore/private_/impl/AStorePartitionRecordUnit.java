/*
 * Gathers work items of one type into a fixed-size typed batch; items of any other type are
 * refused so another unit can take them.
 */
package com.ixdaro.database.datastore.private_.impl;

import com.ixdaro.database.datastore.private_.IStorePartitionWorkUnit;

public abstract class AStorePartitionRecordUnit<V> implements IStorePartitionWorkUnit {

  protected final Batch<V> batch;
  protected final WorkType type;

  protected AStorePartitionRecordUnit(final WorkType type, final int batchSize, final Class<V> clazz) {
    this.batch = new Batch<V>(batchSize, clazz);
    this.type = type;
  }

  @Override
  public boolean consume(final Object e, final WorkType type) {
    // Types are compared by identity; on a match the item is cast to V and the result is whatever
    // the batch reports for the add.
    if (this.type == type) {
      assert e != null;
      return this.batch.add((V) e);
    }
    return false;
  }

  @Override
  public void onWorkerException(Throwable t) {
    // Ignored
  }

  @Override
  public void markReadOnly() {
    this.batch.readOnly();
  }

  @Override
  public boolean isReadOnly() {
    return this.batch.isReadOnly();
  }
}
