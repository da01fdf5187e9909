package com.ixdaro.database.datastore.private_.index.impl;

import com.ixdaro.database.datastore.private_.index.IMultiVersionRecordIndex;
import com.ixdaro.database.datastore.private_.index.IMultiVersionUniqueRecordIndex;
import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;
import com.ixdaro.tech.mvcc.internal.array.impl.ChunkedIntegerArray;
import com.ixdaro.tech.mvcc.internal.array.impl.IntegerArrayTransaction;
import com.ixdaro.tech.mvcc.internal.array.impl.MultiVersionIntegerArray;
import com.ixdaro.tech.records.api.IRecordReader;

import java.util.Arrays;
import java.util.List;
import java.util.function.BiConsumer;

import lombok.NonNull;

/** Multi-version unique index on a loaded field.
 */
public class MultiVersionUniqueRecordIndex
		extends AMultiVersionUniqueRecordIndex<UnaryUniqueRecordIndexBase> {

	/**
	 * Constructor.
	 *
	 * @param fieldPosition the position of the field indexed in the table.
	 * @param fieldName     the name of the indexed field.
	 * @param dictionary    the storage for the indexed field.
	 * @param chunkSize     The size of each of the chunks holding the index data.
	 */
	public MultiVersionUniqueRecordIndex(
			final int[] fieldPosition,
			final List<String> fieldName,
			final @NonNull IWritableDictionary<Integer> dictionary,
			final int chunkSize
	) {
		// super must come first, so the base and mapping exist before the field check runs.
		super(new UnaryUniqueRecordIndexBase(
				IMultiVersionRecordIndex.ID_GENERATOR.getAsLong(),
				fieldPosition,
				fieldName,
				dictionary,
				new MultiVersionIntegerArray(new ChunkedIntegerArray(chunkSize, false))
		));

		// Exactly one field is allowed; composite keys use MultiVersionCompositeUniqueRecordIndex.
		if (fieldPosition.length != 1 || fieldName.size() != 1) {
			throw new IllegalArgumentException(
					"Index must be created with exactly one field, but received "
							+ fieldName + " at position " + Arrays.toString(fieldPosition) + "."
			);
		}
	}

	/**
	 * Internal use.
	 *
	 * @param base the base {@code UnaryUniqueRecordIndexBase} to be exposed by this
	 *             index
	 */
	protected MultiVersionUniqueRecordIndex(UnaryUniqueRecordIndexBase base) {
		super(base);
	}

	@Override
	protected UniqueRecordTransaction createNewTransaction(IntegerArrayTransaction mappingTransaction) {
		// Each transaction writes into its own forked mapping while sharing the base and its
		// dictionary.
		return new UniqueRecordTransaction(base, mappingTransaction);
	}

	@Override
	public IMultiVersionUniqueRecordIndex spawnMultiVersionTree(
			BiConsumer<Object, Object> baseConsumer
	) {
		return new MultiVersionUniqueRecordIndex(
				base.spawnMultiVersionTree(baseConsumer)
		);
	}

	/**
	 * Transaction of {@code UniqueRecordIndex}.
	 */
	protected static class UniqueRecordTransaction
			extends AUniqueRecordIndexTransaction<UnaryUniqueRecordIndexBase> {

		/**
		 * Constructor.
		 *
		 * @param base               the root base
		 * @param mappingTransaction the forked array
		 */
		public UniqueRecordTransaction(
				UnaryUniqueRecordIndexBase base,
				IntegerArrayTransaction mappingTransaction
		) {
			super(base, mappingTransaction);
		}

		@Override
		public int index(final IRecordReader recordReader, final int row) {
			// The single field is read directly as an int, with no int[] buffer built as in the
			// composite index.
			final int keyFieldPosition = getFieldPositions()[0];
			return indexPoint(recordReader.readInt(keyFieldPosition), row);
		}

		@Override
		public int index(final int[] point, final int row) {
			// Only point[0] is read; any further entries are ignored.
			return indexPoint(point[0], row);
		}

		protected int indexPoint(final int point, final int row) {
			// map adds the value if needed, so every indexed value gets a key.
			final int key = base.mapValue(point);
			final int previousValue = mappingTransaction.getValue(key);
			// The last indexed row wins. The previous value is returned so the caller can detect a
			// duplicate.
			mappingTransaction.set(key, row);
			return previousValue;
		}

		@Override
		public void remove(final IRecordReader recordReader) {
			final int keyFieldPosition = getFieldPositions()[0];
			removePoint(recordReader.readInt(keyFieldPosition));
		}

		@Override
		public void remove(final int[] point) {
			removePoint(point[0]);
		}

		protected void removePoint(final int point) {
			final int key = base.getKey(point);
			// Precondition: the value was indexed before, so the lookup does not return -1.
			assert key != -1 : point;
			// MAX_VALUE is the "no row" value; the dictionary keeps the entry.
			mappingTransaction.set(key, Integer.MAX_VALUE);
		}
	}
}
