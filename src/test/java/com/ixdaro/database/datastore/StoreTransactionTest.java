package com.ixdaro.database.datastore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.ixdaro.database.api.schema.DatabaseId;
import com.ixdaro.database.datastore.api.description.IDatastoreSchemaDescription;
import com.ixdaro.database.datastore.api.description.IStoreDescription;
import com.ixdaro.database.datastore.api.description.impl.DatastoreSchemaDescription;
import com.ixdaro.database.datastore.api.description.impl.StoreDescription;
import com.ixdaro.database.datastore.internal.IStoreVersion;
import com.ixdaro.database.datastore.internal.reference.IReferenceMetadata;
import com.ixdaro.database.datastore.internal.structure.IInternalDatastoreStructure;
import com.ixdaro.database.datastore.internal.structure.impl.DatastoreStructureUtil;
import com.ixdaro.database.datastore.private_.IDatastoreTransactionContext;
import com.ixdaro.database.datastore.private_.IDatastoreView;
import com.ixdaro.database.datastore.private_.IMultiVersionStore;
import com.ixdaro.database.datastore.private_.IStorePartitionView;
import com.ixdaro.database.datastore.private_.IStoreTransaction;
import com.ixdaro.database.datastore.private_.impl.MultiVersionStore;
import com.ixdaro.database.datastore.private_.impl.StoreVersion;
import com.ixdaro.database.datastore.private_.structure.impl.DatastoreSchemaFactory;
import com.ixdaro.database.datastore.private_.structure.impl.StructureDictionaryManager;
import com.ixdaro.database.internal.setting.CreationContext;
import com.ixdaro.tech.concurrency.internal.impl.CompletionSync;
import com.ixdaro.tech.core.api.registry.Registry;
import com.ixdaro.tech.core.internal.graph.IDirectedMultiGraph;
import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;
import com.ixdaro.tech.dictionaries.internal.provider.IApplicationDictionaryProvider;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.records.api.IRecordFormat;
import com.ixdaro.tech.records.api.IRecordReader;
import com.ixdaro.tech.records.internal.block.AppendOnlyByteRecordBlock;
import com.ixdaro.vallarel.application.internal.VallarelApplication;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Transactions on a store, behind the licence check: the store is made from its structure as
 * DatastoreSchemaFactory makes it, and written, committed and rolled back as the transaction manager
 * and DatastoreSchemaBase do it.
 */
class StoreTransactionTest {

	@BeforeAll
	static void fillRegistry() {
		Registry.initialize(VallarelApplication.CONTRIBUTORS);
	}

	@Test
	void transactionsAddUpdateRemoveCommitAndRollBackOverVersions() {
		final StoreFixture f = new StoreFixture(DatastoreSchemaDescription.builder().withStore(StoreFixture.trade()).build());
		f.add("Trade", new Object[] {101, 1}, new Object[] {102, 2});
		final StoreVersion v1 = f.commit("Trade");
		assertEquals(Map.of(101, List.of(101, 1), 102, List.of(102, 2)), f.read("Trade", v1));

		// 101 is updated, 102 removed and 103 added in one transaction
		f.add("Trade", new Object[] {101, 10}, new Object[] {103, 3});
		f.remove("Trade", new Object[] {102});
		final StoreVersion v2 = f.commit("Trade");
		assertEquals(Map.of(101, List.of(101, 10), 103, List.of(103, 3)), f.read("Trade", v2));
		// the older version stays readable as it was
		assertEquals(Map.of(101, List.of(101, 1), 102, List.of(102, 2)), f.read("Trade", v1));

		// a rolled-back transaction leaves the store at its last version
		f.add("Trade", new Object[] {104, 4});
		f.remove("Trade", new Object[] {101});
		f.rollback("Trade");
		assertSame(v2, f.store("Trade").getMostRecentVersion());
		assertEquals(Map.of(101, List.of(101, 10), 103, List.of(103, 3)), f.read("Trade", v2));
	}
}

/**
 * The stores of one structure, made, written and committed as the datastore's own code does it
 * (DatastoreBuilder.getUpdater, DatastoreSchemaFactory.createStores, TransactionManager,
 * DatastoreSchemaTransactionManager, DatastoreSchemaBase), without the datastore schema, which the
 * licence check guards. It is the stores' transaction context, answering as DatastoreTransactionContext
 * answers from a schema.
 */
final class StoreFixture implements IDatastoreTransactionContext {

	final CreationContext context = CreationContext.builder().build();

	final IInternalDatastoreStructure structure;

	final MultiVersionStore[] stores;

	private final IDirectedMultiGraph<String, IMultiVersionStore, IReferenceMetadata> graph;

	static IStoreDescription trade() {
		return StoreDescription.builder().withStoreName("Trade")
				.withField("id", "int").asKeyField()
				.withField("qty", "int")
				.build();
	}

	StoreFixture(final IDatastoreSchemaDescription description) {
		// DatastoreBuilder.getUpdater then createSchema's freeze
		final DatabaseId id = DatastoreStructureUtil.generateDatabaseId();
		this.structure = DatastoreStructureUtil.getUpdater(
				description,
				this.context.getDictionaryProvider().getOrCreateDictionaryDomain(
						IApplicationDictionaryProvider.createSpecificDomainName("DATASTORE", id.getId())),
				id).freeze();
		this.stores = createStores(this.structure);
		this.graph = DatastoreSchemaFactory.createStoreGraph(this.stores);
	}

	/** As DatastoreSchemaFactory.createStores: each store at its id. */
	static MultiVersionStore[] createStores(final IInternalDatastoreStructure structure) {
		final MultiVersionStore[] stores = new MultiVersionStore[structure.getMaxStoreId().orElse(-1) + 1];
		structure.forEachStoreFromTarget(name -> stores[structure.getStoreId(name)] =
				new MultiVersionStore(structure.getStoreMetadata(name), structure.getStoreInternals(name)));
		return stores;
	}

	MultiVersionStore store(final String name) {
		return this.stores[this.structure.getStoreId(name)];
	}

	@SuppressWarnings("unchecked")
	IWritableDictionary<Object>[] dictionaries(final String storeName) {
		// the dictionaries DatastoreSchemaBase puts in the query metadata
		return (IWritableDictionary<Object>[]) new StructureDictionaryManager(this.structure).getDictionaries(storeName);
	}

	/** The store's transaction, with the context TransactionManager.startTransaction sets. */
	private IStoreTransaction transaction(final MultiVersionStore store) {
		if (store.getTransactionContext() == null) {
			store.setTransactionContext(this);
		}
		return store.getOrCreateTransaction();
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

	/** As DatastoreSchemaBase.prepareCommit and commitStores, then tearDownTransactionContext. */
	StoreVersion commit(final String storeName) {
		final MultiVersionStore store = store(storeName);
		for (int flush = 0; flush < 2; flush++) {
			final CompletionSync sync = new CompletionSync();
			store.getTransaction().flushStore(sync);
			sync.invoke();
		}
		final IEpoch epoch = this.context.getEpochCreator().createNewEpoch(IEpoch.MASTER_BRANCH_NAME, false);
		final CompletionSync sync = new CompletionSync();
		store.asyncCommit(sync, epoch);
		sync.invoke();
		store.unsetTransactionContext();
		return store.getMostRecentVersion();
	}

	/** As DatastoreSchemaBase.rollback, then tearDownTransactionContext. */
	void rollback(final String storeName) {
		final MultiVersionStore store = store(storeName);
		store.rollback();
		store.unsetTransactionContext();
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
		final IMultiVersionStore store = getStore(storeName);
		return store.getTransaction() == null
				? store.getMostRecentVersion().getPartition(partitionId)
				: store.getTransaction().getPartition(partitionId);
	}

	@Override
	public List<IStorePartitionView> getPartitions(final String storeName) {
		final IMultiVersionStore store = getStore(storeName);
		return store.getTransaction() == null
				? IDatastoreView.collectPartitions(store.getMostRecentVersion().getMaxPartitionId(), store.getMostRecentVersion()::getPartition)
				: IDatastoreView.collectPartitions(store.getTransaction().getMaxPartitionId(), store.getTransaction()::getPartition);
	}

	@Override
	public List<IStorePartitionView> getPartitionsWithoutCreatingTransactions(final String storeName) {
		final IMultiVersionStore store = getStore(storeName);
		return store.getTransaction() == null
				? getPartitions(storeName)
				: IDatastoreView.collectPartitions(store.getTransaction().getMaxPartitionId(),
						store.getTransaction()::getPartitionWithoutCreatingTransaction);
	}
}
