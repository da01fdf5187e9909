/*
 * Binds a key to a compiled get-by-key query and returns a runner that performs the lookup inside
 * the transaction each time it is invoked.
 */
package com.ixdaro.database.datastore.private_.query.impl;

import com.ixdaro.database.api.query.IGetByKeyQueryBuilder;
import com.ixdaro.database.datastore.private_.query.ICompiledGetByKey;

import java.util.List;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
class DatastoreTransactionGetByKeyQueryBuilder
    implements IGetByKeyQueryBuilder.INeedDictionarizedValues {

  private final ICompiledGetByKey query;

  @Override
  public IGetByKeyQueryBuilder.IGetByKeyQueryRunner withKey(final List<Object> key) {
    // Converts the list to an array and delegates, so both key forms reach runInTransaction the
    // same way.
    return withKey(key.toArray());
  }

  @Override
  public IGetByKeyQueryBuilder.IGetByKeyQueryRunner withKey(final Object... key) {
    // The key is captured now, but the lookup runs only when the returned runner is invoked, and
    // again on every invocation.
    return () -> this.query.runInTransaction(key);
  }

  @Override
  public IGetByKeyQueryBuilder.IGetByKeyQueryRunner withDictionarizedKey(final int[] key) {
    return () -> this.query.runInTransactionWithDictionarizedKey(key);
  }

}
