package com.ixdaro.vallarel.application.private_.loading.impl;

import com.ixdaro.database.datastore.internal.transaction.impl.TransactionPerformer;
import com.ixdaro.vallarel.application.api.loading.impl.LoadingParams;
import com.ixdaro.vallarel.application.internal.DataManager;
import com.ixdaro.vallarel.application.internal.loading.Schema;

/** A table of a source whose rows are loaded into one store. */
public abstract class ADataTableWithSchema {

  /** The data manager of the application. */
  protected final DataManager manager;
  /** The store the rows are loaded into. */
  protected final String storeToFeed;

  /**
   * @param manager the data manager of the application
   * @param storeToFeed the store the rows are loaded into
   * @param loadingParams the parameters common to every load, not kept: no table reads them
   */
  protected ADataTableWithSchema(
      final DataManager manager, final String storeToFeed, final LoadingParams loadingParams) {
    this.manager = manager;
    this.storeToFeed = storeToFeed;
  }

  /**
   * @return the schema of the rows of the table
   */
  public abstract Schema getSchema();

  /**
   * Loads the rows of the table within a transaction already started.
   *
   * @param transactionPerformer the transaction
   * @param branch the branch of the transaction
   */
  public abstract void loadWithinTransaction(
      TransactionPerformer transactionPerformer, String branch);
}
