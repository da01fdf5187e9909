package com.ixdaro.database.datastore.api.transaction.stats;

/**
 * Per-store statistics of a transaction, looked up by store name. The lookup may throw
 * IllegalArgumentException, as declared.
 */
public interface IDatastoreTransactionStatistics {

  /** @return Statistics about a store transaction */
  public IStoreTransactionStatistics getStoreTransactionStatistics(String storeName)
      throws IllegalArgumentException;
}
