/*
 * Accepts work until marked read-only, then refuses every item without passing it to the
 * subclass's doConsume.
 */
package com.ixdaro.database.datastore.private_.impl;

import com.ixdaro.database.datastore.private_.IStorePartitionWorkUnit;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class AStorePartitionWorkUnit implements IStorePartitionWorkUnit {

  /**
   * An AtomicBoolean makes the read-only flag visible across threads; once set, it is never
   * cleared here.
   */
  protected final AtomicBoolean readonly = new AtomicBoolean(false);

  @Override
  public boolean consume(final Object data, final WorkType type) {
    if (!readonly.get()) {
      return doConsume(data, type);
    }

    return false;
  }

  protected abstract boolean doConsume(final Object data, final WorkType type);

  @Override
  public void markReadOnly() {
    readonly.set(true);
  }

  @Override
  public boolean isReadOnly() {
    return readonly.get();
  }

}
