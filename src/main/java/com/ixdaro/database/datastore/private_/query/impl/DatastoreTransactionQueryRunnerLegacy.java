package com.ixdaro.database.datastore.private_.query.impl;

import com.ixdaro.database.api.ICondition;
import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.datastore.internal.IMultiVersionDatastoreSchema;
import com.ixdaro.database.datastore.internal.transaction.impl.TransactionManager;
import com.ixdaro.database.datastore.private_.IDatastoreView;
import com.ixdaro.database.datastore.private_.IMultiVersionStore;
import com.ixdaro.database.datastore.private_.IStore;
import com.ixdaro.database.datastore.private_.IStorePartitionView;
import com.ixdaro.database.datastore.private_.IStoreTransaction;
import com.ixdaro.database.datastore.private_.query.IQueryRunner;
import com.ixdaro.database.datastore.private_.query.IRecordQuery;

import gnu.trove.TIntCollection;
import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;

import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Queries the editable version of each {@link IStore} in the {@link IMultiVersionDatastoreSchema}
 * if it exists, and the most recent version of the store otherwise.
 */
public class DatastoreTransactionQueryRunnerLegacy extends AQueryRunner implements IDatastoreView {

  /**
   * Whether an associated {@link IStore} is writable. Shared with the creator, states shall not be
   * altered.
   */
  public final AtomicBoolean[] writableStores;

  protected final IMultiVersionDatastoreSchema schema;

  /**
   * The flags array is kept as given rather than copied, so flag changes made by the creator are
   * seen by this runner and by every runner it spawns. It is indexed by store id.
   */
  public DatastoreTransactionQueryRunnerLegacy(
      final IMultiVersionDatastoreSchema schema, final AtomicBoolean[] writableStores) {
    super(schema.getQueryMetadata());
    this.writableStores = writableStores;
    this.schema = schema;
  }

  @Override
  public IDatastoreView getView() {
    return this;
  }

  @Override
  public IStore<?> getStore(final String storeName) {
    // A store with an open transaction is read through that transaction, so the query sees its
    // pending edits. Otherwise the most recent version is read.
    final IMultiVersionStore mvStore = schema.getStore(storeName);
    final IStoreTransaction storeTransaction = mvStore.getTransaction();
    if (storeTransaction != null) {
      return storeTransaction;
    } else {
      return mvStore.getMostRecentVersion();
    }
  }

  @Override
  public IStorePartitionView getPartition(final String storeName, final int partitionId) {
    return getStore(storeName).getPartition(partitionId);
  }

  @Override
  public List<IStorePartitionView> getPartitions(final String storeName) {
    // The store is resolved once, so every partition in the list comes from the same view.
    final IStore<?> store = getStore(storeName);
    return IDatastoreView.collectPartitions(store.getMaxPartitionId(), store::getPartition);
  }

  @Override
  protected DatastoreTransactionQueryRunnerLegacy spawn() {
    // The copy shares the same schema and the same flags array, so writability stays consistent
    // across spawned runners.
    return new DatastoreTransactionQueryRunnerLegacy(schema, writableStores);
  }

  /**
   * Retrieves the ids of the stores that need to be flushed for the query optimizations based on
   * all the stores that impact this query. The stores to flush are any writable stores that impact
   * the query.
   *
   * @param queriedStores the stores that impact this query.
   * @return the ids of the stores to flush.
   */
  protected int[] getStoresToFlush(final TIntCollection queriedStores) {
    final TIntList storesToFlush = new TIntArrayList();
    queriedStores.forEach(
        (dependantStoreId) -> {
          // The flag is read at call time. A store id outside the flags array throws
          // ArrayIndexOutOfBoundsException.
          if (writableStores[dependantStoreId].get()) {
            storesToFlush.add(dependantStoreId);
          }
          return true;
        });
    // The result is empty when none of the impacted stores is writable, and then no store is
    // flushed.
    return storesToFlush.toArray(new int[storesToFlush.size()]);
  }

  @Override
  public void flush() {
    final IRecordQuery query = compiledQuery.getOriginatingQuery();
    final String selectedBaseStoreName = query.getStoreName();
    final ICondition condition = query.getCondition();

    // compute the specified fields in the query condition and the selection that must be in the
    // flush for join optimization to be available
    final Set<FieldPath> fieldsToBeFlushed =
        Stream.concat(
                // get all the selected fields so they can be taken into account in the joins
                query.getSelectedFields().stream().map(AliasedField::getFieldPath),
                // get all the field paths in the condition: these are the fields on which the
                // gathering join optimizations may use
                condition.getFieldPaths().stream())
            .collect(Collectors.toSet());

    // Field paths are resolved starting from the base store, so references reached through the
    // selection or the condition add their target stores.
    final IMultiVersionStore storeMultiVersion = schema.getStore(selectedBaseStoreName);
    final int baseStoreId = storeMultiVersion.getMetadata().getId();
    final TIntCollection dependantStoresIds =
        TransactionManager.extractStoresIdsFromFields(schema, baseStoreId, fieldsToBeFlushed);
    // Only the writable stores among those reached by the query are flushed.
    schema.flushStoresTransactions(getStoresToFlush(dependantStoresIds));
  }

  @Override
  public IQueryRunner.ITimeoutCursorRunner withTimeout(final long timeout, final TimeUnit unit) {
    return new TransactionQueryRunnerWithTimeout(this, timeout, unit);
  }
}
