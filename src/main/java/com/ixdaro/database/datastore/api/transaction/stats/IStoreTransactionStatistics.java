package com.ixdaro.database.datastore.api.transaction.stats;

/**
 * Tuple counts for one store in one transaction, split into added, updated and deleted.
 */
public interface IStoreTransactionStatistics {

  /** @return store name */
  public String getStoreName();

  /** @return number of tuple added in transaction */
  public long getNbAdded();

  /** @return number of tuple updated in transaction */
  public long getNbUpdated();

  /** @return number of tuple deleted in transaction */
  public long getNbDeleted();
}
