package com.ixdaro.database.datastore;

import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.schema.DatabaseId;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.datastore.api.description.IDatastoreSchemaDescription;
import com.ixdaro.database.datastore.api.description.IStoreDescription;
import com.ixdaro.database.datastore.api.description.impl.StoreDescription;
import com.ixdaro.database.datastore.internal.IDatastoreSchemaMetadata;
import com.ixdaro.database.datastore.internal.IDatastoreSchemaQueryMetadata;
import com.ixdaro.database.datastore.internal.IStoreVersion;
import com.ixdaro.database.datastore.internal.reference.IReferenceMetadata;
import com.ixdaro.database.datastore.internal.structure.IInternalDatastoreStructure;
import com.ixdaro.database.datastore.internal.structure.impl.DatastoreStructureUtil;
import com.ixdaro.database.datastore.private_.IDatastoreTransactionContext;
import com.ixdaro.database.datastore.private_.IDatastoreView;
import com.ixdaro.database.datastore.private_.IDictionaryManager;
import com.ixdaro.database.datastore.private_.IMultiVersionStore;
import com.ixdaro.database.datastore.private_.IStorePartitionView;
import com.ixdaro.database.datastore.private_.IStoreTransaction;
import com.ixdaro.database.datastore.private_.dictionary.impl.SchemaDictionaryProvider;
import com.ixdaro.database.datastore.private_.impl.DatastoreSchemaQueryMetadata;
import com.ixdaro.database.datastore.private_.impl.MultiVersionStore;
import com.ixdaro.database.datastore.private_.impl.StoreVersion;
import com.ixdaro.database.datastore.private_.query.IRecordQuery;
import com.ixdaro.database.datastore.private_.query.impl.AQueryRunner;
import com.ixdaro.database.datastore.private_.query.impl.CompiledQuery;
import com.ixdaro.database.datastore.private_.query.impl.DatastoreQueryRunnerWithPartitionedResultAcceptor;
import com.ixdaro.database.datastore.private_.query.impl.DefaultPartitionedResultAcceptor;
import com.ixdaro.database.datastore.private_.query.impl.QueryParameters;
import com.ixdaro.database.datastore.private_.query.plan.impl.DatastoreQueryMonitor;
import com.ixdaro.database.datastore.private_.structure.impl.DatastoreSchemaFactory;
import com.ixdaro.database.datastore.private_.structure.impl.StructureDictionaryManager;
import com.ixdaro.database.internal.setting.CreationContext;
import com.ixdaro.tech.concurrency.internal.impl.CompletionSync;
import com.ixdaro.tech.core.api.registry.Registry;
import com.ixdaro.tech.core.internal.graph.IDirectedMultiGraph;
import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;
import com.ixdaro.tech.dictionaries.internal.impl.DictionaryProviderFromArray;
import com.ixdaro.tech.dictionaries.internal.provider.IApplicationDictionaryProvider;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.records.api.ICursor;
import com.ixdaro.tech.records.api.IRecordFormat;
import com.ixdaro.tech.records.api.IRecordReader;
import com.ixdaro.tech.records.internal.block.AppendOnlyByteRecordBlock;
import com.ixdaro.vallarel.application.internal.VallarelApplication;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The stores of one structure, made, written, committed and queried as the datastore's own code does
 * it (DatastoreBuilder.getUpdater, DatastoreSchemaFactory.createStores and createStoreGraph,
 * DatastoreSchemaBase.createQueryMetadata, TransactionManager, DatastoreSchemaTransactionManager,
 * DatastoreSchemaBase), without the datastore schema, which the licence check guards. It is the
 * stores' transaction context, answering as DatastoreTransactionContext answers from a schema.
 */
final class StoreFixture implements IDatastoreTransactionContext {

	private final CreationContext context;
	final IInternalDatastoreStructure structure;
	final IDatastoreSchemaQueryMetadata queryMetadata;
	private final IDictionaryManager dictionaries;
	private final MultiVersionStore[] stores;
	private final IDirectedMultiGraph<String, IMultiVersionStore, IReferenceMetadata> graph;

	static IStoreDescription trade() {
		return StoreDescription.builder().withStoreName("Trade")
				.withField("id", "int").asKeyField()
				.withField("qty", "int")
				.build();
	}

	/** The stores of the description, once the registry is filled as the application's start fills it. */
	StoreFixture(final Supplier<IDatastoreSchemaDescription> description) {
		Registry.initialize(VallarelApplication.CONTRIBUTORS);
		this.context = CreationContext.builder().build();
		// DatastoreBuilder.getUpdater then createSchema's freeze
		final DatabaseId id = DatastoreStructureUtil.generateDatabaseId();
		this.structure = DatastoreStructureUtil.getUpdater(description.get(),
				this.context.getDictionaryProvider().getOrCreateDictionaryDomain(
						IApplicationDictionaryProvider.createSpecificDomainName("DATASTORE", id.getId())),
				id).freeze();
		// DatastoreSchemaFactory.createStores (each store at its id) and createStoreGraph
		this.stores = new MultiVersionStore[this.structure.getMaxStoreId().orElse(-1) + 1];
		this.structure.forEachStoreFromTarget(name -> this.stores[this.structure.getStoreId(name)] =
				new MultiVersionStore(this.structure.getStoreMetadata(name), this.structure.getStoreInternals(name)));
		this.graph = DatastoreSchemaFactory.createStoreGraph(this.stores);
		// DatastoreSchemaBase.createQueryMetadata
		final IDatastoreSchemaMetadata metadata = this.structure.createSchemaMetadata();
		this.dictionaries = new StructureDictionaryManager(this.structure);
		this.queryMetadata = new DatastoreSchemaQueryMetadata(metadata,
				new SchemaDictionaryProvider(metadata, metadata.getStoreNames().stream().collect(Collectors.toMap(
						name -> name, name -> new DictionaryProviderFromArray(this.dictionaries.getDictionaries(name))))),
				new DatastoreQueryMonitor());
	}

	static List<AliasedField> fields(final String... expressions) {
		return Stream.of(expressions).map(e -> AliasedField.create(e.replace('/', '_'), FieldPath.of(e.split("/")))).toList();
	}

	/** The records of the cursor as lists, sorted. */
	static List<List<Object>> rows(final ICursor cursor) {
		final List<List<Object>> rows = new ArrayList<>();
		while (cursor.next()) {
			rows.add(cursor.getRecord().toList());
		}
		rows.sort(Comparator.comparing(Object::toString));
		return rows;
	}

	MultiVersionStore store(final String name) {
		return this.stores[this.structure.getStoreId(name)];
	}

	/** The dictionaries DatastoreSchemaBase puts in the query metadata. */
	@SuppressWarnings("unchecked")
	private IWritableDictionary<Object>[] dictionaries(final String storeName) {
		return (IWritableDictionary<Object>[]) this.dictionaries.getDictionaries(storeName);
	}

	/** The store's transaction, the context set on all stores first as TransactionManager.startTransaction does. */
	private IStoreTransaction transaction(final MultiVersionStore store) {
		if (store.getTransactionContext() == null) {
			forEachStore((sync, s) -> s.setTransactionContext(this));
		}
		return store.getOrCreateTransaction();
	}

	/** As DatastoreSchemaBase.doForEachStore. */
	private void forEachStore(final BiConsumer<CompletionSync, MultiVersionStore> action) {
		final CompletionSync sync = new CompletionSync();
		Stream.of(this.stores).filter(Objects::nonNull).forEach(store -> action.accept(sync, store));
		sync.invoke();
	}

	/** As TransactionManager.addAll (transformToFullRecords) and DatastoreSchemaTransactionManager.addRecords. */
	void add(final String storeName, final Object[]... tuples) {
		final MultiVersionStore store = store(storeName);
		final IRecordFormat format = store.getMetadata().getStoreFormat().getRecordFormat();
		final IWritableDictionary<Object>[] dics = dictionaries(storeName);
		final AppendOnlyByteRecordBlock block = new AppendOnlyByteRecordBlock(tuples.length, format);
		for (int r = 0; r < tuples.length; r++) {
			block.writeStarted(r);
			for (int f = 0; f < format.getFieldCount(); f++) {
				if (format.useDefault(f, tuples[r][f])) {
					block.write(r, f, format.getDefault(f));
				} else if (dics[f] == null) {
					block.write(r, f, tuples[r][f]);
				} else {
					block.writeInt(r, f, dics[f].map(tuples[r][f]));
				}
			}
			block.writeComplete(r);
		}
		transaction(store).applyInsertionTimeTriggersThenSubmit(block);
	}

	/** As TransactionManager.removeAll (transformToKeyRecords) and DatastoreSchemaTransactionManager.removeRecord. */
	void remove(final String storeName, final Object[]... keys) {
		final MultiVersionStore store = store(storeName);
		final IRecordFormat format = store.getMetadata().getStoreFormat().getRecordFormat();
		final int[] keyFields = store.getMetadata().getStoreFormat().getKeyFields();
		final IWritableDictionary<Object>[] dics = dictionaries(storeName);
		final AppendOnlyByteRecordBlock block = new AppendOnlyByteRecordBlock(keys.length, format);
		for (int r = 0; r < keys.length; r++) {
			block.writeStarted(r);
			for (int k = 0; k < keyFields.length; k++) {
				block.writeInt(r, keyFields[k], dics[keyFields[k]].map(keys[r][k]));
			}
			block.writeComplete(r);
		}
		final IStoreTransaction transaction = transaction(store);
		for (final IRecordReader key : block) {
			transaction.submitDeletion(key);
		}
	}

	/**
	 * As DatastoreSchemaBase.prepareCommit (two flushes), then {@code beforeCommit} (where a schema applies
	 * the transaction's impact to its views), commitStores and tearDownTransactionContext.
	 */
	StoreVersion commit(final String storeName, final Runnable beforeCommit) {
		try {
			forEachStore(StoreFixture::flush);
			forEachStore(StoreFixture::flush);
			beforeCommit.run();
			store(storeName).markInitialTransactionAsImpossible();
			final IEpoch epoch = this.context.getEpochCreator().createNewEpoch(IEpoch.MASTER_BRANCH_NAME, false);
			forEachStore((sync, s) -> s.asyncCommit(sync, epoch));
		} finally {
			forEachStore((sync, store) -> store.unsetTransactionContext());
		}
		return store(storeName).getMostRecentVersion();
	}

	private static void flush(final CompletionSync sync, final MultiVersionStore store) {
		final IStoreTransaction t = store.getTransaction();
		if (t != null) {
			t.flushStore(sync);
		}
	}

	/** As DatastoreSchemaBase.rollback, then tearDownTransactionContext. */
	void rollback() {
		forEachStore((sync, store) -> {
			store.rollback();
			store.unsetTransactionContext();
		});
	}

	/** The records a version of a store holds, by their first field, dictionarized values read back. */
	Map<Object, List<Object>> read(final String storeName, final IStoreVersion version) {
		final IWritableDictionary<Object>[] dics = dictionaries(storeName);
		final Map<Object, List<Object>> records = new HashMap<>();
		for (final IStorePartitionView partition : IDatastoreView.collectPartitions(version.getMaxPartitionId(), version::getPartition)) {
			partition.getRecords().scan((row, record) -> {
				final Object[] values = new Object[record.getFormat().getFieldCount()];
				for (int f = 0; f < values.length; f++) {
					values[f] = dics[f] == null ? record.read(f) : dics[f].read(record.readInt(f));
				}
				records.put(values[0], List.of(values));
				return true;
			});
		}
		return records;
	}

	/** A list query as DatastoreListQueryRunner.run runs it, on the most recent store versions. */
	ICursor list(final IRecordQuery query, final boolean dictionarized) {
		final CompiledQuery compiled = (CompiledQuery) AQueryRunner.compile(this.queryMetadata, query);
		final DefaultPartitionedResultAcceptor acceptor =
				new DefaultPartitionedResultAcceptor(compiled.getQueryResultFormat(), query.getLimit(), dictionarized);
		final QueryParameters parameters = new QueryParameters();
		parameters.setDictionarizedValues(dictionarized);
		new DatastoreQueryRunnerWithPartitionedResultAcceptor(acceptor, this, parameters, compiled, Map.of(), "list",
				query.toString()).run().awaitCompletion();
		return acceptor.getFinalResult();
	}

	// As DatastoreTransactionContext, over these stores.

	@Override
	public int getMaxStoreId() {
		return this.stores.length - 1;
	}

	@Override
	public IMultiVersionStore getStore(final String storeName) {
		return store(storeName);
	}

	@Override
	public IMultiVersionStore getStore(final int storeId) {
		return this.stores[storeId];
	}

	@Override
	public List<IMultiVersionStore> getReferencingStores(final String storeName) {
		return this.graph.getEdgesTo(storeName).keySet().stream().map(this::getStore).toList();
	}

	@Override
	public IStorePartitionView getPartition(final String storeName, final int partitionId) {
		final IStoreTransaction t = store(storeName).getTransaction();
		return t == null ? store(storeName).getMostRecentVersion().getPartition(partitionId) : t.getPartition(partitionId);
	}

	@Override
	public List<IStorePartitionView> getPartitions(final String storeName) {
		return partitions(storeName, false);
	}

	@Override
	public List<IStorePartitionView> getPartitionsWithoutCreatingTransactions(final String storeName) {
		return partitions(storeName, true);
	}

	private List<IStorePartitionView> partitions(final String storeName, final boolean withoutTransactions) {
		final IStoreTransaction t = store(storeName).getTransaction();
		if (t == null) {
			final StoreVersion version = store(storeName).getMostRecentVersion();
			return IDatastoreView.collectPartitions(version.getMaxPartitionId(), version::getPartition);
		}
		return IDatastoreView.collectPartitions(t.getMaxPartitionId(),
				withoutTransactions ? t::getPartitionWithoutCreatingTransaction : t::getPartition);
	}
}
