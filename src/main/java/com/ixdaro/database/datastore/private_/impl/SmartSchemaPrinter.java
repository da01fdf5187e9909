package com.ixdaro.database.datastore.private_.impl;

import com.ixdaro.database.datastore.internal.IDatastoreVersion;
import com.ixdaro.database.datastore.internal.IStoreMetadata;
import com.ixdaro.database.datastore.internal.IStoreVersion;
import com.ixdaro.database.datastore.internal.reference.IReferenceMetadata;
import com.ixdaro.database.datastore.private_.IStorePartitionVersion;
import com.ixdaro.database.datastore.private_.index.ISecondaryRecordIndexVersion;
import com.ixdaro.database.datastore.private_.reference.IConcreteReferenceVersion;
import com.ixdaro.tech.bitmap.internal.IBitmap;
import com.ixdaro.tech.bitmap.internal.impl.QfsBitmap;
import com.ixdaro.tech.chunks.internal.query.plan.impl.ResultMerger;
import com.ixdaro.tech.core.internal.collections.impl.StreamUtil;
import com.ixdaro.tech.core.internal.format.impl.DoubleFormatter;
import com.ixdaro.tech.dictionaries.api.IDictionary;
import com.ixdaro.tech.dictionaries.api.IDictionaryProvider;

import gnu.trove.list.TIntList;
import gnu.trove.map.TObjectIntMap;
import gnu.trove.map.hash.TObjectIntHashMap;

import java.io.PrintStream;
import java.util.Arrays;
import java.util.Locale;
import java.util.stream.IntStream;

/**
 * (private_ API) Utility class to print the schema of a {@link IDatastoreVersion}.
 *
 */
public class SmartSchemaPrinter {

	/** Used to decide whether the number of values of a column is big or not */
	protected static final int SMALL = 20;

	/** Used to decide whether the number of values of a column is big or not (when cropping recursive counts) */
	protected static final int BIG = 10_000;

	/** The number format used in the output. Use 2 decimals */
	protected static final DoubleFormatter formatter = new DoubleFormatter(Locale.getDefault(), "#.##");

	/** The datastore version to print */
	protected final IDatastoreVersion datastoreVersion;

	/**
	 * Constructor.
	 *
	 * @param datastoreVersion THe datastore version to print
	 */
	private SmartSchemaPrinter(final IDatastoreVersion datastoreVersion) {
		this.datastoreVersion = datastoreVersion;
	}

	/**
	 * Prints the schema of the given {@link IDatastoreVersion}.
	 *
	 * @param datastoreVersion The datastore version to print the schema of
	 * @param out The destination stream
	 */
	public static void printSchema(final IDatastoreVersion datastoreVersion, final PrintStream out) {
		new SmartSchemaPrinter(datastoreVersion).printSchema(out);
	}

	/**
	 * Prints the current datastore version schema.
	 *
	 * @param out The stream where to print schema
	 */
	protected void printSchema(final PrintStream out) {
		// Store ids are taken as 0 to the table count minus one, so each table must map to a store
		// id in that range.
		final int storeCount = this.datastoreVersion.getDatabaseSchema().getTables().size();
		final Printer printer = new Printer(out, "");

		printer.println("Datastore schema smart printing");
		printer.println("Epoch: " + this.datastoreVersion.getEpochId());

		for (int storeId = 0; storeId < storeCount; storeId++) {
			// Each store gets its own printer one level deeper, so the store header is indented
			// under the epoch line.
			printStore(storeId, printer.shift());
			printer.println("");
		}
	}

	/**
	 * Prints the store of the given id.
	 *
	 * @param storeId The id of the store to print
	 * @param printer The printer to use
	 */
	protected void printStore(final int storeId, final Printer printer) {
		final IStoreVersion store = this.datastoreVersion.getSchema().getStore(storeId);
		final String storeName = store.getMetadata().getName();

		printer.println("Store " + storeName);
		final Printer shift = printer.shift();
		shift.println("At epoch " + store.getEpochId());
		shift.println("Key fields: " + store.getMetadata().getStoreFormat().getKeyFieldNames());
		shift.println("Partitioning: " + store.getMetadata()
				.getPartitioning()
				.toHumanString(store.getMetadata().getStoreFormat().getRecordFormat()::getFieldName));
		shift.println("Number of rows : " + this.datastoreVersion.getQueryRunner().statistics().computeTableSize(storeName));

		IntStream.range(0, store.getMetadata().getStoreFormat().getRecordFormat().getFieldCount())
				.forEach(fieldIndex -> printField(storeId, fieldIndex, shift));

		StreamUtil.ofIndexes(store.getMetadata().getReferencesMetadata())
				.forEach(refId -> printReference(storeId, refId, shift));

		StreamUtil.ofIndexes(store.getMetadata().getSecondaryFields())
				.forEach(indexId -> printSecondaryIndex(storeId, indexId, shift));
	}

	/**
	 * Prints all the information related to a particular field.
	 *
	 * @param storeId The store to print the field of
	 * @param fieldIndex The index of the field to print
	 * @param out The printer to use
	 */
	@SuppressWarnings("deprecation")
	protected void printField(final int storeId, final int fieldIndex, final Printer out) {
		final IStoreVersion storeVersion = this.datastoreVersion.getSchema().getStore(storeId);
		final IStoreMetadata metadata = storeVersion.getMetadata();
		final String fieldName = metadata.getStoreFormat().getRecordFormat().getFieldName(fieldIndex);
		final IDictionary<?> dic = this.datastoreVersion.getSchema().getDictionaries().getDictionary(storeId, fieldIndex);

		// Look for indexes
		final StringBuilder indexToString = getIndexesToString(fieldIndex, metadata, storeVersion);

		final TObjectIntMap<Object> rowsByValue = new TObjectIntHashMap<>();
		// The bound is inclusive and partitions may be missing, so a null partition is skipped
		// rather than treated as an empty one.
		for (int partitionId = 0; partitionId <= storeVersion.getMaxPartitionId(); partitionId++) {
			final IStorePartitionVersion partition = storeVersion.getPartition(partitionId);
			if (null != partition) {
				partition.getRecords().scan((row, scannedRecord) -> {
					final Object v = scannedRecord.read(fieldIndex);
					// For a dictionarized field the scanned value is a dictionary position, which
					// must be an Integer; it is decoded so the count is keyed by the real value.
					final Object dv = null == dic ? v : dic.read((Integer) v);
					// Limit the cost of this printing
					if (rowsByValue.size() < BIG) {
						rowsByValue.adjustOrPutValue(dv, 1, 1);
					}
					return true;
				});
			}
		}

		out.println("Field " + fieldName + ": ");
		final Printer shift = out.shift();

		final String s = indexToString.toString();
		if (!s.isEmpty()) {
			shift.println("Indexes : " + s);
		}
		printCountMap(rowsByValue, shift);

		if (null != dic) {
			shift.println("Dictionary size: " + dic.size());
		}
	}

	private static StringBuilder getIndexesToString(final int fieldIndex, final IStoreMetadata metadata,
			final IStoreVersion storeVersion) {
		final StringBuilder indexToString = new StringBuilder();
		// A field can belong to several unique or secondary index sets, and each one is appended
		// with a trailing space.
		for (final TIntList fieldIndexes : metadata.getUniqueFields()) {
			if (fieldIndexes.contains(fieldIndex)) {
				indexToString.append("Unique on ")
						.append(storeVersion.getFieldNames(fieldIndexes))
						.append(" ");
			}
		}
		for (final TIntList fieldIndexes : metadata.getSecondaryFields()) {
			if (fieldIndexes.contains(fieldIndex)) {
				indexToString.append("Secondary index on ")
						.append(storeVersion.getFieldNames(fieldIndexes))
						.append(" ");
			}
		}
		return indexToString;
	}

	/**
	 * Prints the reference occurring in a particular owner store.
	 *
	 * @param ownerStoreId The id of the owner store
	 * @param referenceId The id of the reference to print
	 * @param out The printer to use
	 */
	protected void printReference(final int ownerStoreId, final int referenceId, final Printer out) {
		final IStoreVersion owner = this.datastoreVersion.getSchema().getStore(ownerStoreId);
		final IReferenceMetadata metadata = owner.getMetadata().getReferencesMetadata().get(referenceId);
		out.println("Reference " + metadata.getName() + " from store " + metadata.getOwnerStoreName() + " to store " + metadata.getTargetStoreName());

		final Printer shift = out.shift();
		shift.println("From fields " + metadata.getOwnerFieldNames() + " to fields " + metadata.getTargetFieldNames());
		int refNothing = 0;
		for (int partitionId = 0; partitionId <= owner.getMaxPartitionId(); partitionId++) {
			final IStorePartitionVersion partition = owner.getPartition(partitionId);
			if (null != partition) {
				final IConcreteReferenceVersion referenceVersion = partition.getConcreteReference(referenceId);
				// The target partition is found by the target store's name and the partition id
				// the reference points to in that store.
				final IStorePartitionVersion targetPartition = this.datastoreVersion.getSchema()
						.getStore(referenceVersion.getMetadata().getTargetStoreName())
						.getPartition(referenceVersion.getTargetPartitionId());
				final IBitmap notInReference = referenceVersion.getOuterReferencingRows(partition,
						targetPartition,
						ResultMerger.createEmptyBitmap(1));
				// A null result adds nothing to the count.
				if (notInReference != null) {
					refNothing += notInReference.cardinality();
				}
			}
		}
		shift.println("Number of owner rows that references no rows: " + refNothing);
	}

	protected static void printCountMap(final TObjectIntMap<?> map, final Printer out) {
		// Below SMALL (20) distinct values the whole map is printed. Otherwise only the count is
		// printed, shown as "10000+" once it reaches BIG.
		if (map.size() < SMALL) {
			out.println("Value - numRows " + map);
		} else {
			final int size = map.size();
			final String p = size < BIG ? String.valueOf(size) : BIG + "+";
			out.println("Possible values: " + p);
		}
		// The average is total rows divided by distinct values: 30 rows over 4 values prints 7.5.
		// An empty map gives 0 / 0.0, which is NaN.
		out.println("Each value is in average " + formatter.format(Arrays.stream(map.values()).sum() / (double) map.size()) + " rows.");
	}

	/**
	 * Entry f of values is decoded with the dictionary of field fields[f], so fields must be at
	 * least as long as values.
	 */
	protected static Object[] undictionarize(final IDictionaryProvider dictionaries, final int[] fields, final int[] values) {
		final Object[] answer = new Object[values.length];
		for (int f = 0; f < values.length; f++) {
			answer[f] = dictionaries.getDictionary(fields[f]).read(values[f]);
		}
		return answer;
	}

	/**
	 * Prints the secondary index occurring in a particular store.
	 *
	 * @param storeId The id of the store
	 * @param indexId The id of the index to print
	 * @param out The printer to use
	 */
	protected void printSecondaryIndex(final int storeId, final int indexId, final Printer out) {
		final IStoreVersion storeVersion = this.datastoreVersion.getSchema().getStore(storeId);
		final IDictionaryProvider dictionaries = this.datastoreVersion.getSchema()
				.getDictionaries()
				.getStoreDictionaries(storeVersion.getMetadata().getName());
		final int[] fieldIndexes = storeVersion.getMetadata().getSecondaryFields()[indexId].toArray();
		out.println("Secondary index on fields " + storeVersion.getFieldNames(storeVersion.getMetadata().getSecondaryFields()[indexId]));
		final Printer shift = out.shift();

		final TObjectIntMap<ObjectArrayWrapper> counter = new TObjectIntHashMap<>();
		for (int partitionId = 0; partitionId <= storeVersion.getMaxPartitionId(); partitionId++) {
			final IStorePartitionVersion partition = storeVersion.getPartition(partitionId);
			if (null != partition) {
				final ISecondaryRecordIndexVersion index = partition.getSecondaryIndexes()[indexId];
				// An all-ones bitmap sized to the record count makes the scan visit every row of
				// the partition.
				final IBitmap allRows = QfsBitmap.createOnesBitmap(partition.getRecords().size());
				partition.getRecords().scan((row, scannedRecord) -> {
					final int[] point = index.getPoint(scannedRecord);
					final IBitmap rows = index.getRows(point);
					if (null != rows) {
						final int num = rows.cardinality();
						// Every row with the same point gets the same cardinality, so put
						// overwrites with an equal count instead of accumulating. The key is
						// wrapped so arrays compare by content.
						counter.put(new ObjectArrayWrapper(undictionarize(dictionaries, fieldIndexes, point)), num);
					}
					// Returning false ends only this partition's scan. Later partitions still
					// start scanning, so the map can grow a little past BIG.
					return counter.size() < BIG;
				}, allRows);

			}
		}
		printCountMap(counter, shift);
	}

	/**
	 * Wrapper around an object array allowing to correctly implement {@link Object#equals(Object)} and
	 * {@link Object#hashCode()}.
	 *
	 */
	protected static class ObjectArrayWrapper {

		/** The wrapped object array */
		protected final Object[] inta;

		/**
		 * Constructor.
		 *
		 * @param inta The object array to wrap
		 */
		public ObjectArrayWrapper(final Object[] inta) {
			this.inta = inta;
		}

		@Override
		public int hashCode() {
			// The hash is content-based and matches equals, so two wrappers with equal elements
			// are the same map key.
			return Arrays.hashCode(this.inta);
		}

		@Override
		public boolean equals(final Object obj) {
			return obj instanceof ObjectArrayWrapper arrayWrapper
					&& Arrays.equals(this.inta, arrayWrapper.inta);
		}

		@Override
		public String toString() {
			return Arrays.toString(this.inta);
		}
	}

	/**
	 * Utility class used to print things.
	 *
	 */
	protected static class Printer {

		/** String containing the space used to optically shift a section */
		protected static final String SPACE = "     ";

		/** Destination stream */
		protected final PrintStream out;

		/** String to print before each print */
		protected final String prefix;

		/**
		 * Constructor.
		 *
		 * @param out Destination stream
		 * @param prefix String to print before each print
		 */
		public Printer(final PrintStream out, final String prefix) {
			this.out = out;
			this.prefix = prefix;
		}

		/**
		 * Shifts optically the position of the print, by appending {@link #SPACE} to {@link #prefix}
		 *
		 * @return An other printer with the same {@link #out} and a new {@link #prefix}
		 */
		public Printer shift() {
			// Returns a new printer with five more spaces of prefix and leaves this one unchanged,
			// so sibling sections keep the same indentation.
			return new Printer(this.out, this.prefix + SPACE);
		}

		/**
		 * Prints a line.
		 *
		 * @param s The string to print
		 */
		public void println(final String s) {
			this.out.println(this.prefix + s);
		}
	}
}
