package com.ixdaro.database.datastore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixdaro.database.api.conditions.BaseConditions;
import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.schema.DatabaseId;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.datastore.api.description.IDatastoreSchemaDescription;
import com.ixdaro.database.datastore.api.description.impl.DatastoreSchemaDescription;
import com.ixdaro.database.datastore.api.description.impl.StoreDescription;
import com.ixdaro.database.datastore.internal.IDatastoreSchemaMetadata;
import com.ixdaro.database.datastore.internal.IDatastoreSchemaQueryMetadata;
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
import com.ixdaro.database.datastore.private_.impl.SchemaHelper;
import com.ixdaro.database.datastore.private_.query.IRecordQuery;
import com.ixdaro.database.datastore.private_.query.impl.AQueryRunner;
import com.ixdaro.database.datastore.private_.query.impl.CompiledQuery;
import com.ixdaro.database.datastore.private_.query.impl.DatastoreAggregateQueryRunner;
import com.ixdaro.database.datastore.private_.query.impl.DatastorePreparedAggregateQuery;
import com.ixdaro.database.datastore.private_.query.impl.DatastoreQueryRunnerWithPartitionedResultAcceptor;
import com.ixdaro.database.datastore.private_.query.impl.DatastoreRecompilableAggregateQuery;
import com.ixdaro.database.datastore.private_.query.impl.DefaultPartitionedResultAcceptor;
import com.ixdaro.database.datastore.private_.query.impl.QueryCompiler;
import com.ixdaro.database.datastore.private_.query.impl.QueryParameters;
import com.ixdaro.database.datastore.private_.query.impl.RecordQuery;
import com.ixdaro.database.datastore.private_.query.plan.impl.DatastoreQueryMonitor;
import com.ixdaro.database.datastore.private_.structure.impl.DatastoreSchemaFactory;
import com.ixdaro.database.datastore.private_.structure.impl.StructureDictionaryManager;
import com.ixdaro.database.internal.query.AggregateQuery;
import com.ixdaro.database.internal.query.DistinctCursorUtil;
import com.ixdaro.database.internal.query.IAggregateCursor;
import com.ixdaro.database.internal.setting.CreationContext;
import com.ixdaro.tech.aggregation.internal.element.impl.SingleFieldAggregatedElement;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.concurrency.internal.impl.CompletionSync;
import com.ixdaro.tech.core.api.registry.Registry;
import com.ixdaro.tech.core.internal.graph.IDirectedMultiGraph;
import com.ixdaro.tech.dictionaries.api.IDictionary;
import com.ixdaro.tech.dictionaries.internal.impl.DictionaryProviderFromArray;
import com.ixdaro.tech.dictionaries.internal.provider.IApplicationDictionaryProvider;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.internal.impl.Epoch;
import com.ixdaro.tech.records.api.ICursor;
import com.ixdaro.tech.records.api.IRecordFormat;
import com.ixdaro.tech.records.internal.block.AppendOnlyByteRecordBlock;
import com.ixdaro.vallarel.application.internal.VallarelApplication;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.function.BiConsumer;
import java.util.function.Supplier;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/**
 * Queries behind the licence check: the stores are made as a datastore makes them, and the queries
 * are compiled and run by the datastore's own compiler and runners on their most recent versions.
 */
class DatastoreQueryTest {

	static IDatastoreSchemaDescription trades() {
		return DatastoreSchemaDescription.builder()
				.withStore(StoreDescription.builder().withStoreName("trade")
						.withField("tradeId", "int").asKeyField()
						.withField("desk", String.class)
						.withField("qty", "double")
						.withIndexOn("desk")
						.withKeyModuloPartitioning(2)
						.build())
				.build();
	}

	@Test
	void listAndKeyQueriesGoThroughTheIndexes() {
		final StoreSet s = StoreSet.withTrades();
		final List<String> plans = new ArrayList<>();
		final Logger compilerLog = Logger.getLogger(QueryCompiler.class.getName());
		final Handler handler = new Handler() {
			@Override public void publish(final LogRecord r) { plans.add(r.getMessage()); }
			@Override public void flush() {}
			@Override public void close() {}
		};
		compilerLog.setLevel(Level.FINER);
		compilerLog.addHandler(handler);
		try {
			assertEquals(List.of(List.of(2, "A", 20.0)), StoreSet.rows(s.list(new RecordQuery("trade",
					BaseConditions.and(BaseConditions.equal(FieldPath.of("desk"), "A"),
							BaseConditions.greater(FieldPath.of("qty"), 15.0)),
					StoreSet.fields("tradeId", "desk", "qty")), false)));
			assertTrue(plans.get(0).contains("Secondary index lookup on [desk]"), plans.get(0));
			assertEquals(List.of(List.of("B", 5.0)), StoreSet.rows(s.list(new RecordQuery("trade",
					BaseConditions.equal(FieldPath.of("tradeId"), 3), StoreSet.fields("desk", "qty")), false)));
			assertTrue(plans.get(2).contains("Unique index lookup on [tradeId]"), plans.get(2));
		} finally {
			compilerLog.removeHandler(handler);
			compilerLog.setLevel(null);
		}
	}

	@Test
	void distinctAndAggregateQueriesReduceTheMatchingRecords() {
		final StoreSet s = StoreSet.withTrades();
		// Distinct, as DatastoreDistinctQueryRunner runs it: the list query with dictionarized values, then reduced.
		final RecordQuery desks = new RecordQuery("trade", BaseConditions.greaterOrEqual(FieldPath.of("qty"), 7.0),
				StoreSet.fields("desk"));
		final IDictionary<?> deskDictionary = s.queryMetadata.getDictionaries().getStoreDictionaries("trade")
				.getDictionary(s.queryMetadata.getMetadata().getStoreMetadata("trade").getFieldIndex("desk"));
		assertEquals(List.of(List.of("A"), List.of("C")), StoreSet.rows(
				DistinctCursorUtil.toDistinctRecordCursor(s.list(desks, true), List.of(deskDictionary))));

		final AggregateQuery sumByDesk = AggregateQuery.builder().baseTable("trade")
				.condition(BaseConditions.in(FieldPath.of("desk"), "A", "B"))
				.aggregations(List.of(SingleFieldAggregatedElement.fromRegistry("qty.SUM", "qty", Types.TYPE_DOUBLE, "SUM")))
				.groupByFields(StoreSet.fields("desk")).build();
		final IAggregateCursor cursor = new DatastoreAggregateQueryRunner(s,
				new DatastoreRecompilableAggregateQuery(0, DatastorePreparedAggregateQuery.create(sumByDesk, s.queryMetadata)))
				.run().createCursor();
		final Map<Object, Object> sums = new TreeMap<>();
		while (cursor.next()) {
			sums.put(cursor.getPointReader().read(0), cursor.getAggregateReader().read(0));
		}
		assertEquals(Map.of("A", 30.0, "B", 5.0), sums);
	}
}

/**
 * The stores of one datastore schema, made as {@code DatastoreBuilder} and
 * {@code DatastoreSchemaFactory} make them, and the transaction context and view that
 * {@code MultiVersionDatastoreSchema} gives them ({@code DatastoreTransactionContext}, which needs the
 * licence-checked schema). Transactions follow {@code DatastoreSchemaTransactionManager}.
 */
final class StoreSet implements IDatastoreTransactionContext {

	final IInternalDatastoreStructure structure;
	final IDatastoreSchemaQueryMetadata queryMetadata;
	final MultiVersionStore[] stores;
	private final IDirectedMultiGraph<String, IMultiVersionStore, IReferenceMetadata> graph;
	private long lastEpoch = 0;

	/** The stores of the description, once the registry is filled as the application's start fills it. */
	static StoreSet create(final Supplier<IDatastoreSchemaDescription> description) {
		Registry.initialize(VallarelApplication.CONTRIBUTORS);
		return new StoreSet(description.get());
	}

	private StoreSet(final IDatastoreSchemaDescription description) {
		// DatastoreBuilder.preBuild and createSchema.
		final DatabaseId id = DatastoreStructureUtil.generateDatabaseId();
		final CreationContext context = CreationContext.builder().build();
		this.structure = DatastoreStructureUtil.getUpdater(description,
				context.getDictionaryProvider().getOrCreateDictionaryDomain(
						IApplicationDictionaryProvider.createSpecificDomainName("DATASTORE", id.getId())),
				id).freeze();
		// DatastoreSchemaFactory.createStores and createStoreGraph.
		this.stores = new MultiVersionStore[this.structure.getMaxStoreId().orElse(-1) + 1];
		this.structure.forEachStoreFromTarget(name -> this.stores[this.structure.getStoreId(name)] =
				new MultiVersionStore(this.structure.getStoreMetadata(name), this.structure.getStoreInternals(name)));
		this.graph = DatastoreSchemaFactory.createStoreGraph(this.stores);
		// DatastoreSchemaBase.createQueryMetadata.
		final IDatastoreSchemaMetadata metadata = this.structure.createSchemaMetadata();
		final IDictionaryManager dictionaries = new StructureDictionaryManager(this.structure);
		this.queryMetadata = new DatastoreSchemaQueryMetadata(metadata,
				new SchemaDictionaryProvider(metadata, metadata.getStoreNames().stream().collect(Collectors.toMap(
						name -> name, name -> new DictionaryProviderFromArray(dictionaries.getDictionaries(name))))),
				new DatastoreQueryMonitor());
	}

	/** The trades of {@link DatastoreQueryTest#trades()}, committed. */
	static StoreSet withTrades() {
		final StoreSet s = create(DatastoreQueryTest::trades);
		s.commit("trade", List.of(new Object[] {1, "A", 10.0}, new Object[] {2, "A", 20.0},
				new Object[] {3, "B", 5.0}, new Object[] {4, "C", 7.0}), () -> {});
		return s;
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

	/**
	 * One transaction adding the rows to a store: context set up, records submitted, two flushes,
	 * {@code beforeCommit} (where a schema applies the transaction's impact to its views), commit.
	 */
	void commit(final String storeName, final List<Object[]> rows, final Runnable beforeCommit) {
		forEachStore((sync, store) -> store.setTransactionContext(this));
		try {
			final MultiVersionStore store = (MultiVersionStore) getStore(storeName);
			store.getOrCreateTransaction().applyInsertionTimeTriggersThenSubmit(toRecords(store, rows));
			forEachStore(StoreSet::flush);
			forEachStore(StoreSet::flush);
			beforeCommit.run();
			store.markInitialTransactionAsImpossible();
			final IEpoch epoch = new Epoch(++this.lastEpoch, IEpoch.MASTER_BRANCH_NAME, false);
			forEachStore((sync, s) -> s.asyncCommit(sync, epoch));
		} finally {
			forEachStore((sync, store) -> store.unsetTransactionContext());
		}
	}

	private static void flush(final CompletionSync sync, final MultiVersionStore store) {
		final IStoreTransaction t = store.getTransaction();
		if (t != null) {
			t.flushStore(sync);
		}
	}

	/** As DatastoreSchemaBase.doForEachStore. */
	private void forEachStore(final BiConsumer<CompletionSync, MultiVersionStore> action) {
		final CompletionSync sync = new CompletionSync();
		Stream.of(this.stores).filter(Objects::nonNull).forEach(store -> action.accept(sync, store));
		sync.invoke();
	}

	/** As TransactionManager.transformToFullRecords: dictionarized fields get their dictionary position. */
	private AppendOnlyByteRecordBlock toRecords(final MultiVersionStore store, final List<Object[]> rows) {
		final IRecordFormat format = store.getMetadata().getStoreFormat().getRecordFormat();
		final AppendOnlyByteRecordBlock block = new AppendOnlyByteRecordBlock(rows.size(), format);
		for (int r = 0; r < rows.size(); r++) {
			block.writeStarted(r);
			for (int f = 0; f < format.getFieldCount(); f++) {
				final var dictionary = SchemaHelper.getWritableDictionary(this.queryMetadata, store.getMetadata().getId(), f);
				if (dictionary == null) {
					block.write(r, f, rows.get(r)[f]);
				} else {
					block.writeInt(r, f, dictionary.map(rows.get(r)[f]));
				}
			}
			block.writeComplete(r);
		}
		return block;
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
		return this.stores[this.structure.getStoreId(storeName)];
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
		final IMultiVersionStore store = getStore(storeName);
		final IStoreTransaction t = store.getTransaction();
		return t == null ? store.getMostRecentVersion().getPartition(partitionId) : t.getPartition(partitionId);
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
		final IMultiVersionStore store = getStore(storeName);
		final IStoreTransaction t = store.getTransaction();
		if (t == null) {
			final var version = store.getMostRecentVersion();
			return IDatastoreView.collectPartitions(version.getMaxPartitionId(), version::getPartition);
		}
		return IDatastoreView.collectPartitions(t.getMaxPartitionId(),
				withoutTransactions ? t::getPartitionWithoutCreatingTransaction : t::getPartition);
	}
}
