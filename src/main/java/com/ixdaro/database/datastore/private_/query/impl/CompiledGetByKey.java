package com.ixdaro.database.datastore.private_.query.impl;

import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.query.GetByKeyQuery;
import com.ixdaro.database.api.query.IQueryResultFormat;
import com.ixdaro.database.datastore.internal.IDatastoreSchemaQueryMetadata;
import com.ixdaro.database.datastore.internal.IDatastoreVersion;
import com.ixdaro.database.datastore.internal.IMultiVersionDatastoreSchema;
import com.ixdaro.database.datastore.internal.IStoreFormat;
import com.ixdaro.database.datastore.internal.IStoreMetadata;
import com.ixdaro.database.datastore.internal.IStoreVersion;
import com.ixdaro.database.datastore.private_.IDatastoreSchemaVersion;
import com.ixdaro.database.datastore.private_.IMultiVersionStore;
import com.ixdaro.database.datastore.private_.IStore;
import com.ixdaro.database.datastore.private_.IStorePartitionView;
import com.ixdaro.database.datastore.private_.impl.SchemaHelper;
import com.ixdaro.database.datastore.private_.query.ICompiledGetByKey;
import com.ixdaro.database.internal.query.IInternalPreparedGetByKeyQuery;
import com.ixdaro.database.internal.query.QueryResultFormat;
import com.ixdaro.database.internal.query.QueryUtil;
import com.ixdaro.database.internal.schema.DeprecatedDatabaseApi;
import com.ixdaro.tech.core.api.exceptions.service.InternalServiceException;
import com.ixdaro.tech.dictionaries.api.IDictionary;
import com.ixdaro.tech.dictionaries.api.IDictionaryProvider;
import com.ixdaro.tech.dictionaries.internal.impl.DictionaryProviderFromArray;
import com.ixdaro.tech.records.api.IRecordFormat;
import com.ixdaro.tech.records.api.IRecordReader;
import com.ixdaro.tech.records.api.IWritableRecord;
import com.ixdaro.tech.records.internal.IKeyRecordFormat;
import com.ixdaro.tech.records.internal.impl.PlainRecordReaderFromDictionarized;

import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.lang3.tuple.Pair;

/**
 * A compiled get-by-key query, looking up a single record of a store by its key.
 *
 */
public class CompiledGetByKey implements ICompiledGetByKey, IInternalPreparedGetByKeyQuery {

	/** The dictionaries of all the fields of the base table. */
	protected final IDictionaryProvider storeDictionaries;

	/** The dictionaries of the fields selected by the query ordered by the selection order. */
	protected final IDictionaryProvider resultDictionaries;

	/** The ID of the base table of the query. */
	protected final int storeId;

	/** The names of the key fields. */
	protected final List<String> parameterNames;

	/** The ID among its unique fields of the index on the key fields of the base table. */
	protected final int keyIndexId;

	/** The format of the query result. */
	protected final IRecordFormat resultFormat;

	/** The actually used query result format. */
	protected final IRecordFormat undictionarizedResultFormat;

	/** The indexes of the selected fields. */
	protected final int[] selectedFieldIndexes;

	/** The {@link IMultiVersionDatastoreSchema schema} used to run in transaction, may be {@code null}. */
	protected final IMultiVersionDatastoreSchema schema;

	/** The query. */
	protected final GetByKeyQuery query;

	/** The metadata of the store used by the query. */
	private final IStoreMetadata storeMetadata;

	/**
	 * Builds a compiled query based on the passed metadata and store dictionaries. The schema in this case is not available.
	 *
	 * @param storeMetadata the metadata of the store
	 * @param storeDics     the store dictionaries associated to the schema
	 * @param query         the query to compile
	 */
	public CompiledGetByKey(
			final IStoreMetadata storeMetadata,
			final IDictionaryProvider storeDics,
			final GetByKeyQuery query) throws IllegalArgumentException, UnsupportedOperationException {
		// Without a schema this instance serves only the version-based methods.
		this(null, storeMetadata, storeDics, query);
	}

	/**
	 * Builds a compiled query based on the passed metadata and store dictionaries.
	 *
	 * @param schema        the schema to use
	 * @param storeMetadata the metadata of the store
	 * @param storeDics     the store dictionaries associated to the schema
	 * @param query         the originating query of this compiled query
	 */
	public CompiledGetByKey(
			final IMultiVersionDatastoreSchema schema,
			final IStoreMetadata storeMetadata,
			final IDictionaryProvider storeDics,
			final GetByKeyQuery query) throws IllegalArgumentException, UnsupportedOperationException {
		final List<AliasedField> selectedFields = query.getFields();
		this.schema = schema;

		// The metadata must describe the query's base table, or the field indexes resolved below
		// would refer to another store.
		if (!storeMetadata.getName().equals(query.getBaseTable())) {
			throw new IllegalArgumentException(String.format(
					"The metadata is not the one of the query's base table: %s != %s",
					storeMetadata.getName(),
					query.getBaseTable()));
		}

		this.storeMetadata = storeMetadata;
		this.query = query;
		this.keyIndexId = findKeyIndex(storeMetadata);

		this.storeDictionaries = storeDics;
		this.storeId = storeMetadata.getId();

		resultFormat = SchemaHelper.getFormat(selectedFields, storeMetadata);

		final IDictionary<?>[] resultDics = new IDictionary[selectedFields.size()];
		selectedFieldIndexes = new int[selectedFields.size()];
		// Result position i reads store field selectedFieldIndexes[i] and decodes it with
		// resultDics[i], so both arrays follow the selection order.
		for (int i = 0; i < resultDics.length; i++) {
			final AliasedField field = selectedFields.get(i);
			final int fieldIndex = storeMetadata
					.getStoreFormat()
					.getRecordFormat()
					.getFieldIndex(DeprecatedDatabaseApi.getExpression(field));
			// A selected field missing from the store format fails compilation instead of
			// producing a negative index at run time.
			if (fieldIndex < 0) {
				throw new IllegalArgumentException(
						field + " is not a field of the store " + storeMetadata.getName());
			}
			resultDics[i] = storeDics.getDictionary(fieldIndex);
			selectedFieldIndexes[i] = fieldIndex;
		}
		resultDictionaries = new DictionaryProviderFromArray(resultDics);
		// Results are exposed with plain values, decoded through the result dictionaries.
		undictionarizedResultFormat =
				IRecordFormat.undictionarize(resultFormat, resultDictionaries);

		parameterNames = storeMetadata.getStoreFormat().getKeyFieldNames();
	}

	private static int findKeyIndex(final IStoreMetadata storeMetadata) {
		// A store without key fields cannot be looked up by key, so compilation fails here rather
		// than at run time.
		if (storeMetadata.getStoreFormat().getKeyFields().length == 0) {
			throw new UnsupportedOperationException(
					"The store " + storeMetadata.getName() + " has no key index");
		}
		int indexId = 0;
		final TIntArrayList fieldIndexes =
				new TIntArrayList(storeMetadata.getStoreFormat().getKeyFields());
		// The key index is the position, among the store's unique field lists, of the one equal to
		// the key fields in the same order. For example, key fields [2, 0] match a unique index
		// [2, 0] at position 1 but not one listed as [0, 2].
		for (final TIntList indexFields : storeMetadata.getUniqueFields()) {
			if (indexFields.equals(fieldIndexes)) {
				return indexId;
			}
			++indexId;
		}
		// Key fields that exist but have no matching unique index are an internal inconsistency,
		// hence a different exception.
		throw new InternalServiceException(
				"Could not find the key index of " + storeMetadata.getName()
						+ " " + fieldIndexes);
	}

	/**
	 * Compiles the passed query against the passed schema.
	 *
	 * @param schema the schema
	 * @param query  the query to compile
	 * @return the compiled query
	 */
	public static ICompiledGetByKey compileGetByKeyQuery(
			final IDatastoreSchemaQueryMetadata schema,
			final GetByKeyQuery query) throws UnsupportedOperationException {
		final String storeName = query.getBaseTable();
		final IStoreMetadata store = schema.getMetadata().getStoreMetadata(storeName);
		final IDictionaryProvider dictionaries = schema
				.getDictionaries()
				.getStoreDictionaries(storeName);
		return new CompiledGetByKey(store, dictionaries, query);
	}

	@Override
	public IRecordReader runInVersion(
			final IDatastoreVersion datastoreVersion,
			final Map<String, Object> key) {
		// The map is converted with the metadata of the store in the given version, not the
		// metadata captured at compile time.
		return runInVersion(
				datastoreVersion,
				createKeyArrayFromMap(
						datastoreVersion.getSchema().getStore(storeId).getMetadata(),
						key));
	}

	@Override
	public IRecordReader runInVersion(final IDatastoreVersion datastoreVersion, Object... key) {
		final IDatastoreSchemaVersion schema = datastoreVersion.getSchema();
		final IStoreVersion store = schema.getStore(storeId);
		return run(store, key);
	}

	@Override
	public IRecordReader runInVersionWithDictionarizedKey(final IDatastoreVersion datastoreVersion,
			int... dictionarizedKey) {
		final IDatastoreSchemaVersion schema = datastoreVersion.getSchema();
		final IStoreVersion store = schema.getStore(storeId);
		return runWithDictionarizedKey(store, dictionarizedKey);
	}

	/**
	 * Rebuilds the compiled query with a schema attached; this instance keeps its own, possibly
	 * null, schema.
	 */
	public ICompiledGetByKey toTransactionalGetByKey(final IMultiVersionDatastoreSchema schema) {
		return new CompiledGetByKey(schema, this.storeMetadata, this.storeDictionaries, this.query);
	}

	@Override
	public IRecordReader runInTransaction(Map<String, Object> key) {
		return runInTransaction(
				createKeyArrayFromMap(storeMetadata, key),
				true);
	}

	@Override
	public IRecordReader runInTransaction(Object[] key) {
		return runInTransaction(key, true);
	}

	@Override
	public IRecordReader runInTransaction(Object[] key, boolean flushStoreTransaction) {
		// Only the constructor taking a schema sets it. compileGetByKeyQuery and the
		// three-argument constructor leave it null, so transactional runs need
		// toTransactionalGetByKey first.
		assert null != this.schema : "This query cannot be used on a transasction";
		final IMultiVersionStore multiVersionStore = this.schema.getStore(storeId);
		IStore<? extends IStorePartitionView> store = multiVersionStore.getTransaction();
		// With no open transaction the most recent version is read; otherwise this store's
		// transaction is flushed first when requested.
		if (store == null) {
			store = multiVersionStore.getMostRecentVersion();
		} else {
			if (flushStoreTransaction) {
				this.schema.flushStoresTransactions(new int[] { storeId });
			}
		}
		return run(store, key);
	}

	@Override
	public IRecordReader runInTransactionWithDictionarizedKey(int[] dictionarizedKey) {
		return runInTransactionWithDictionarizedKey(dictionarizedKey, true);
	}

	@Override
	public IRecordReader runInTransactionWithDictionarizedKey(int[] key,
			boolean flushStoreTransaction) {
		final IMultiVersionStore multiVersionStore = this.schema.getStore(storeId);
		IStore<? extends IStorePartitionView> store = multiVersionStore.getTransaction();
		if (store == null) {
			store = multiVersionStore.getMostRecentVersion();
		} else {
			if (flushStoreTransaction) {
				this.schema.flushStoresTransactions(new int[] { storeId });
			}
		}
		return runWithDictionarizedKey(store, key);
	}

	@Override
	public String getTableName() {
		return storeMetadata.getName();
	}

	@Override
	public GetByKeyQuery getUnderlyingQuery() {
		return query;
	}

	protected IRecordReader run(
			final IStore<? extends IStorePartitionView> store, Object[] key)
			throws IllegalArgumentException {
		final IStoreMetadata metadata = store.getMetadata();
		final IStoreFormat storeFormat = metadata.getStoreFormat();
		// keyIndexId was computed at compile time and selects the same unique index in this
		// store's metadata.
		final TIntList keyIdx = metadata.getUniqueFields()[keyIndexId];
		final IKeyRecordFormat keyRecordFormat = storeFormat.getKeyRecordFormat();
		// Values are read by position: key[i] belongs to store field keyIdx.get(i).
		QueryUtil.ensureKeyFormat(key, keyIdx, keyRecordFormat);

		final IWritableRecord keyRecord = keyRecordFormat.newRecord();
		for (int i = 0; i < keyIdx.size(); i++) {
			final int f = keyIdx.get(i);
			final IDictionary<Object> dic = (IDictionary<Object>) storeDictionaries.getDictionary(
					f);

			final int v = dic.getPosition(key[i]);
			if (v < 0) {// At least one of the object is not in a dictionary so the key cannot exist
				return null;
			}
			// The key record is indexed by store field, not by position in the key.
			keyRecord.write(f, v);
		}

		return getDictionarizedRecordReader(store, metadata, keyRecord);
	}

	protected IRecordReader runWithDictionarizedKey(
			final IStore<? extends IStorePartitionView> store, final int[] dictionarizedKey)
			throws IllegalArgumentException {
		final IStoreMetadata metadata = store.getMetadata();
		final TIntList keyIdx = metadata.getUniqueFields()[keyIndexId];
		// The length must equal the key field count; ids are positional like the object key and
		// are written without any dictionary lookup.
		QueryUtil.ensureKeySize(dictionarizedKey.length, keyIdx.size());

		final IWritableRecord writableKeyRecord =
				metadata.getStoreFormat().getKeyRecordFormat().newRecord();
		for (int i = 0; i < keyIdx.size(); i++) {
			if (dictionarizedKey[i] < 0) {// At least one of the id is negative, so the key cannot exist
				return null;
			}
			writableKeyRecord.write(keyIdx.get(i), dictionarizedKey[i]);
		}

		return getDictionarizedRecordReader(store, metadata, writableKeyRecord);
	}

	/**
	 * Creates the key array representation from the key map representation.
	 *
	 * @param storeMetadata the metadata of the store
	 * @param key           the key as a map
	 * @return the key as an array
	 */
	protected Object[] createKeyArrayFromMap(IStoreMetadata storeMetadata,
			Map<String, Object> key) {
		final IStoreFormat sf = storeMetadata.getStoreFormat();
		if (sf == null) {
			throw new IllegalArgumentException(
					SchemaHelper.unknownStoreMessage(
							this.schema.getMetadata(),
							storeMetadata.getName()));
		}
		int keySize = sf.getKeyFields().length;
		QueryUtil.ensureKeySize(key.size(), keySize);
		Object[] keyArray = new Object[keySize];
		IKeyRecordFormat keyFormat = sf.getKeyRecordFormat();
		int[] keyFieldsIdx = sf.getKeyFields();
		for (int i = 0; i < keySize; i++) {
			// Values are placed in the store's key field order whatever the map's iteration order;
			// the size check compares counts only.
			keyArray[i] = key.get(keyFormat.getFieldName(keyFieldsIdx[i]));
		}
		return keyArray;
	}

	/**
	 * Returns the matching dictionarized record reader for the given key.
	 *
	 * @param store         the store to search in
	 * @param metadata      the metadata of the store
	 * @param dicKeyRecord  the dictionarized key
	 * @return the matching dictionarized record reader
	 */
	protected PlainRecordReaderFromDictionarized getDictionarizedRecordReader(
			final IStore<? extends IStorePartitionView> store,
			final IStoreMetadata metadata,
			final IWritableRecord dicKeyRecord) {
		// The partition is derived from the dictionarized key, so only that partition is searched,
		// and a missing partition means no record.
		final int partition = metadata.getPartitioning().getPartitionId(dicKeyRecord);
		final IStorePartitionView storePartition = store.getPartition(partition);
		if (storePartition == null) {
			return null;
		}

		final int rowIdx = storePartition.getUniqueIndexes()[keyIndexId].getRow(dicKeyRecord);

		// Integer.MAX_VALUE is treated as the not-found value of getRow and mapped to a null
		// result like the other misses.
		if (rowIdx == Integer.MAX_VALUE) {
			return null;
		}

		final IRecordReader recordReader = storePartition.getRecords().read(rowIdx);
		final int nbSelectedFieldIndexes = selectedFieldIndexes.length;
		final IWritableRecord writableRecord = resultFormat.newRecord();
		// Copies the still-dictionarized values of the selected fields into result positions;
		// decoding is left to the reader built below.
		for (int i = 0; i < nbSelectedFieldIndexes; i++) {
			writableRecord.write(i, recordReader.read(selectedFieldIndexes[i]));
		}

		// A new reader is built on every call, so returned readers do not share state.
		final PlainRecordReaderFromDictionarized dr =
				new PlainRecordReaderFromDictionarized(undictionarizedResultFormat,
						resultDictionaries);
		dr.setDictionarizedRecord(writableRecord);
		return dr;
	}

	@Override
	public List<String> getParameterNames() {
		return this.parameterNames;
	}

	public IRecordFormat getRecordFormat() {
		return this.undictionarizedResultFormat;
	}

	@Override
	public IQueryResultFormat getQueryResultFormat() {
		// Fields without a dictionary are left out of the map, and Collectors.toMap throws
		// IllegalStateException if two result fields share a name.
		final Map<String, IDictionary<Object>> dictionaries = IntStream.range(
				0, resultFormat.getFieldCount())
				.mapToObj(
						i -> Pair.of(
								resultFormat.getFieldName(i),
								(IDictionary<Object>) resultDictionaries.getDictionary(i)))
				.filter(pair -> pair.getValue() != null)
				.collect(Collectors.toMap(
						Pair::getKey,
						Pair::getValue));
		return QueryResultFormat.fromPlainFormat(
				this.undictionarizedResultFormat,
				dictionaries);
	}

	@Override
	public GetByKeyQuery getOriginatingQuery() {
		return this.query;
	}

	@Override
	public IDictionaryProvider getKeyFieldsDictionaries() {
		// Dictionaries follow the order of getParameterNames, that is, the store's key field
		// names.
		final IDictionary<?>[] keyDictionariesOrderedByParameterName = parameterNames
				.stream()
				.map(keyField -> this.storeDictionaries
						.getDictionary(this.storeMetadata.getFieldIndex(keyField)))
				.toArray(IDictionary[]::new);
		return new DictionaryProviderFromArray(keyDictionariesOrderedByParameterName);
	}
}
