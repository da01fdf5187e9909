/*
 * Runs queries against the data each multi-version store holds in its open transaction, and falls
 * back to the store's most recent version when no transaction is open. Get-by-key queries are
 * compiled from store metadata and dictionaries, then turned into transactional lookups. List
 * queries go through the legacy adapter over the shared IQueryRunner. Aggregate queries run over a
 * DatastoreTransactionView, which chooses between transaction data and the most recent version,
 * first for each store and then for each partition. Statistics flush the affected stores'
 * transactions before reading sizes or dictionaries. The schema, runner, query metadata and view
 * are fixed at construction and shared by every builder this runner returns.
 */
package com.ixdaro.database.datastore.private_.query.impl;

import com.ixdaro.database.api.conditions.BaseConditions;
import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.query.DistinctQuery;
import com.ixdaro.database.api.query.GetByKeyQuery;
import com.ixdaro.database.api.query.IDistinctQueryBuilder;
import com.ixdaro.database.api.query.IGetByKeyQueryBuilder;
import com.ixdaro.database.api.query.IListQueryBuilder;
import com.ixdaro.database.api.query.IStatisticsQueryRunner;
import com.ixdaro.database.api.query.PartitionStatistics;
import com.ixdaro.database.api.schema.StoreField;
import com.ixdaro.database.datastore.internal.IDatastoreSchemaQueryMetadata;
import com.ixdaro.database.datastore.internal.IMultiVersionDatastoreSchema;
import com.ixdaro.database.datastore.internal.IStoreMetadata;
import com.ixdaro.database.datastore.internal.query.impl.DatastoreQueryHelper;
import com.ixdaro.database.datastore.internal.reference.IReferenceMetadata;
import com.ixdaro.database.datastore.private_.IDatastoreView;
import com.ixdaro.database.datastore.private_.IMultiVersionStore;
import com.ixdaro.database.datastore.private_.IMultiVersionStorePartition;
import com.ixdaro.database.datastore.private_.IStore;
import com.ixdaro.database.datastore.private_.IStorePartitionTransaction;
import com.ixdaro.database.datastore.private_.IStorePartitionView;
import com.ixdaro.database.datastore.private_.IStoreTransaction;
import com.ixdaro.database.datastore.private_.impl.StoreUtils;
import com.ixdaro.database.datastore.private_.query.IQueryRunner;
import com.ixdaro.database.internal.query.ANeedValueAggregateQueryRunner;
import com.ixdaro.database.internal.query.AggregateQuery;
import com.ixdaro.database.internal.query.IAggregateQueryBuilder;
import com.ixdaro.database.internal.query.IInternalQueryRunner;
import com.ixdaro.database.internal.query.IPreparedAggregateQuery;
import com.ixdaro.database.internal.query.IRecompilableAggregateQuery;
import com.ixdaro.database.internal.query.IRecompilableDistinctQuery;
import com.ixdaro.database.internal.query.IRecompilableGetByKeyQuery;
import com.ixdaro.database.internal.query.IRecompilableListQuery;
import com.ixdaro.database.internal.query.InternalListQuery;
import com.ixdaro.tech.core.api.exceptions.service.NotImplementedException;
import com.ixdaro.tech.dictionaries.api.IDictionary;
import com.ixdaro.tech.dictionaries.api.IDictionaryProvider;
import com.ixdaro.tech.records.api.ICursor;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

/**
 * This class is used to run queries on data in a {@link IStoreTransaction}.
 *
 * <p>It provides access to transaction level and multi-version data from multi-version stores.
 *
 * 
 */
public class DatastoreTransactionQueryRunner implements IInternalQueryRunner {

  /** Underlying multi-version datastore. */
  private final IMultiVersionDatastoreSchema schema;

  /** Underlying query runner. */
  private final IQueryRunner queryRunner;

  /**
   * Supplies store metadata, field indexes and dictionaries for compiling get-by-key queries, for
   * aggregate helpers and for statistics.
   */
  private final IDatastoreSchemaQueryMetadata queryMetadata;

  /** View on the datastore for transaction queries. */
  private final DatastoreTransactionView datastoreTransactionView;

  /**
   * Constructor.
   *
   * @param schema The multi-version schema to create a transaction query runner on.
   */
  public DatastoreTransactionQueryRunner(
      final IMultiVersionDatastoreSchema schema, final IQueryRunner queryRunner) {
    this.schema = schema;
    this.queryRunner = queryRunner;
    // Read once here, so later lookups use this object rather than asking the schema again.
    this.queryMetadata = this.schema.getQueryMetadata();
    // The view shares the same schema, so aggregates and statistics resolve stores against the
    // schema this runner was built on.
    this.datastoreTransactionView = new DatastoreTransactionView(this.schema);
  }

  @Override
  public IGetByKeyQueryBuilder.INeedDictionarizedValues getByKeyQuery(
      final GetByKeyQuery query) {
    // Metadata and dictionaries are both looked up by the query's base table, so they describe the
    // same store that CompiledGetByKey is built on.
    final IStoreMetadata store = this.queryMetadata.getMetadata().getStoreMetadata(query.getBaseTable());
    final IDictionaryProvider dictionaries =
        this.queryMetadata.getDictionaries().getStoreDictionaries(query.getBaseTable());
    return getByKeyQuery(new CompiledGetByKey(this.schema, store, dictionaries, query));
  }

  @Override
  public IGetByKeyQueryBuilder.INeedDictionarizedValues getByKeyQuery(
      final IRecompilableGetByKeyQuery query) {
    // The query must be a DatastoreRecompilableGetByKeyQuery, and its compiled query is used as
    // is; there is no recompile call on this path.
    return getByKeyQuery(IInternalQueryRunner.cast(query, DatastoreRecompilableGetByKeyQuery.class).getCompiledQuery());
  }

  private IGetByKeyQueryBuilder.INeedDictionarizedValues getByKeyQuery(
      final CompiledGetByKey query) {
    // toTransactionalGetByKey ties the compiled lookup to this schema; the builder then runs it in
    // the transaction for each key it is given.
    return new DatastoreTransactionGetByKeyQueryBuilder(query.toTransactionalGetByKey(this.schema));
  }

  @Override
  public IListQueryBuilder.IListQueryRunner listQuery(final InternalListQuery query) {
    // List queries skip the transaction view and go to the shared IQueryRunner, so which data they
    // see depends on that runner.
    return DatastoreListQueryRunnerLegacy.toRunner(this.queryRunner, query);
  }

  @Override
  public IListQueryBuilder.INeedValues<IListQueryBuilder.IListQueryRunner> listQuery(
      final IRecompilableListQuery query) {
    // The prepared query is first narrowed to DatastoreRecompilableListQuery, and only its
    // compiled query is passed on.
    return DatastoreListQueryRunnerLegacy.toPreparedQueryBuilder(
        this.queryRunner, IInternalQueryRunner.cast(query, DatastoreRecompilableListQuery.class).getCompiledQuery());
  }

  @Override
  public IDistinctQueryBuilder.IDistinctQueryRunner distinctQuery(final DistinctQuery query) {
    throw new NotImplementedException("TODO");
  }

  @Override
  public IDistinctQueryBuilder.INeedValues<IDistinctQueryBuilder.IDistinctQueryRunner> distinctQuery(
      final IRecompilableDistinctQuery query) {
    throw new NotImplementedException("TODO");
  }

  @Override
  public int getMaxPartitionId(final IPreparedAggregateQuery query) {
    throw new UnsupportedOperationException();
  }

  @Override
  public IAggregateQueryBuilder.IAggregateQueryRunner aggregateQuery(
      final AggregateQuery query) {
    // A fresh helper is built on each call over the transaction view, so the aggregate reads
    // transaction data wherever a store or partition has an open transaction.
    return new DatastoreAggregateQueryHelper(this.datastoreTransactionView, queryMetadata).continueWithQuery(query);
  }

  @Override
  public IAggregateQueryBuilder.INeedValues<IAggregateQueryBuilder.IAggregateQueryRunner> aggregateQuery(
      final IPreparedAggregateQuery query) {
    // ANeedValueAggregateQueryRunner holds the underlying query and calls continueWith with it and
    // the bound parameters; the helper then runs it over the same transaction view.
    return new ANeedValueAggregateQueryRunner(query.getUnderlyingQuery()) {
      @Override
      protected IAggregateQueryBuilder.IAggregateQueryRunner continueWith(
          final AggregateQuery query,
          final Map<String, Object> parameters) {
        return new DatastoreAggregateQueryHelper(DatastoreTransactionQueryRunner.this.datastoreTransactionView, DatastoreTransactionQueryRunner.this.queryMetadata).continueWithQuery(
            query, parameters);
      }
    };
  }

  @Override
  public IAggregateQueryBuilder.INeedValues<IAggregateQueryBuilder.IAggregateQueryRunner> aggregateQuery(
      final IRecompilableAggregateQuery query) {
    // The cast happens here, once, before either builder method is called; both builders share the
    // resulting object.
    final DatastoreRecompilableAggregateQuery recompilableQuery =
        IInternalQueryRunner.cast(query, DatastoreRecompilableAggregateQuery.class);
    return new IAggregateQueryBuilder.INeedValues<>() {
      @Override
      public IAggregateQueryBuilder.IAggregateQueryRunner withoutParameters() {
        return new DatastoreAggregateQueryRunner(DatastoreTransactionQueryRunner.this.datastoreTransactionView, recompilableQuery);
      }

      @Override
      public IAggregateQueryBuilder.IAggregateQueryRunner withParameters(final Map<String, Object> parameters) {
        // Parameters are applied as dynamic condition parameters on a new runner, so
        // withoutParameters and withParameters never share runner state.
        return new DatastoreAggregateQueryRunner(DatastoreTransactionQueryRunner.this.datastoreTransactionView, recompilableQuery)
            .withDynamicConditionParameters(parameters);
      }
    };
  }

  @Override
  public IStatisticsQueryRunner statistics() {
    return new IStatisticsQueryRunner() {

      @Override
      public long computeTableSize(final String tableName) {
        // Flushes this table's transaction before reading partition sizes; the total is their sum,
        // for example sizes 10, 0 and 5 give 15.
        flush(List.of(tableName));
        return getTableStatistics(tableName).stream().mapToLong(PartitionStatistics::getSize).sum();
      }

      @Override
      public long estimateColumnCardinality(final StoreField tableField) {
        flush(List.of(tableField.getStore()));
        // The field index from the query metadata selects the dictionary of the store as seen
        // through the transaction view, so a store with an open transaction reports its
        // transaction's dictionary.
        final int fieldIndex =
            DatastoreTransactionQueryRunner.this.queryMetadata.getMetadata()
                .getFieldIndex(tableField.getStore(), tableField.getName());
        final IDictionary<?> dictionary =
            DatastoreTransactionQueryRunner.this.datastoreTransactionView.getStore(tableField.getStore())
                .getDictionaryProvider()
                .getDictionary(fieldIndex);
        if (dictionary != null) {
          // dictionary size estimate
          return dictionary.size();
        } else {
          // no dictionary, compute a distinct list
          return estimateUndictionarizedColumnCardinality(tableField);
        }
      }

      private long estimateUndictionarizedColumnCardinality(final StoreField tableField) {
        final DistinctQuery query =
            DistinctQuery.builder()
                .baseTable(tableField.getStore())
                .fields(List.of(AliasedField.fromFieldName(tableField.getName())))
                .condition(BaseConditions.TRUE)
                .build();
        try (final ICursor cursor = distinctQuery(query).run()) {
          return DatastoreQueryHelper.getCursorSize(cursor);
        }
      }

      @Override
      public Map<String, List<PartitionStatistics>> getTablesStatistics() {
        // Flushes every store named in the schema metadata in one call, then maps each name to its
        // statistics; Collectors.toMap would throw if a name appeared twice.
        flush(DatastoreTransactionQueryRunner.this.schema.getMetadata().getStoreNames());
        return DatastoreTransactionQueryRunner.this.schema.getMetadata()
            .getStoreNames()
            .stream()
            .collect(Collectors.toMap(Function.identity(), this::getTableStatistics));
      }

      /**
       * @param tableName Name of the table
       * @return the statistics of each partition of the table
       */
      @Override
      public List<PartitionStatistics> getTableStatistics(final String tableName) {
        // This entry point does not flush by itself; computeTableSize and getTablesStatistics
        // flush before they call it.
        return DatastoreTransactionQueryRunner.this.datastoreTransactionView.getTableStatistics(tableName);
      }

      private void flush(final Collection<String> tableNames) {
        // Table names are turned into store ids, and one flushStoresTransactions call covers the
        // whole set.
        DatastoreTransactionQueryRunner.this.schema.flushStoresTransactions(
            DatastoreTransactionQueryRunner.this.schema.getStoreIds(tableNames));
      }
    };
  }

  /** View on the datastore for transaction queries. */
  @RequiredArgsConstructor
  private static class DatastoreTransactionView implements IDatastoreView {

    /** Underlying multi-version datastore. */
    private final IMultiVersionDatastoreSchema schema;

    @Override
    public IStorePartitionView getPartition(final String storeName, final int partitionId) {
      // getStore decides between the store transaction and the most recent version; the partition
      // is then taken from that choice.
      final IStore<?> store = getStore(storeName);
      return store.getPartition(partitionId);
    }

    @Override
    public List<IStorePartitionView> getPartitions(final String storeName) {
      final IStore<?> store = getStore(storeName);
      // collectPartitions gets the store's maximum partition id and its partition getter.
      return IDatastoreView.collectPartitions(store.getMaxPartitionId(), store::getPartition);
    }

    /**
     * Gets the statistics of all the partitions of a store.
     *
     * @param storeName Name of the store
     * @return the statistics of all the partitions
     */
    private List<PartitionStatistics> getTableStatistics(final String storeName) {
      final IStore<?> store = getStore(storeName);

      // getPartitionSizes yields ints, which are widened to long here for PartitionStatistics.
      final long[] sizes =
          Arrays.stream(StoreUtils.getPartitionSizes(store)).asLongStream().toArray();

      // The sizes array is indexed by partition id, and its length minus one is passed as the
      // highest id; for sizes {4, 7, 2}, partitions 0 to 2 are collected and partition 1 reports
      // size 7.
      return IDatastoreView.collectPartitions(sizes.length - 1, store::getPartition).stream()
          .map(
              part ->
                  new PartitionStatistics(
                      part.getPartitionId(),
                      sizes[part.getPartitionId()],
                      part.getRecords().size() - 1L))
          .toList();
    }

    /**
     * Retrieves the store from the name.
     *
     * @param storeName Name of the store
     * @return Store with this name
     */
    private IStore<? extends IStorePartitionView> getStore(
        final String storeName) {
      final IMultiVersionStore mvStore = this.schema.getStore(storeName);
      final IStoreTransaction storeTransaction = mvStore.getTransaction();
      // With an open store transaction, the transaction is wrapped so that each partition can
      // again choose between its own transaction and its most recent version; otherwise the
      // store's most recent version is returned as is.
      return (storeTransaction != null)
          ? new StoreTransactionView(storeTransaction)
          : mvStore.getMostRecentVersion();
    }

    /** View on the store for transaction level and multi-version queries. */
    @RequiredArgsConstructor
    private static class StoreTransactionView implements IStore<IStorePartitionView> {

      private final IStoreTransaction storeTransaction;

      /**
       * Metadata, partition counts, references and dictionaries all come straight from the store
       * transaction; getPartition is the only method that resolves anything per partition.
       */
      @Override
      public IStoreMetadata getMetadata() {
        return this.storeTransaction.getMetadata();
      }

      @Override
      public int getMaxPartitionId() {
        return this.storeTransaction.getMaxPartitionId();
      }

      @Override
      public int getPartitionCount() {
        return this.storeTransaction.getPartitionCount();
      }

      @Override
      public IStorePartitionView getPartition(final int partitionId) {
        final IMultiVersionStorePartition multiVersionPartition =
            this.storeTransaction.getMultiVersionPartition(partitionId);
        // An id with no multi-version partition yields null, and that null is passed on to the
        // caller.
        if (multiVersionPartition == null) {
          return null;
        }
        final IStorePartitionTransaction transaction = multiVersionPartition.getTransaction();
        // A partition with an open transaction exposes that transaction, and the rest fall back to
        // their most recent version, so one store can mix both kinds of partition.
        return (transaction != null) ? transaction : multiVersionPartition.getMostRecentVersion();
      }

      @Override
      public List<? extends IReferenceMetadata> getReferences() {
        return this.storeTransaction.getReferences();
      }

      @Override
      public IDictionaryProvider getDictionaryProvider() {
        return this.storeTransaction.getDictionaryProvider();
      }
    }
  }
}
