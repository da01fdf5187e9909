/*
 * Builds a unique index over two or more fields: a dictionary turns each tuple of field values
 * into one int key, and a multi-version integer array over chunked storage maps that key to a
 * single row. Transactions write into a forked copy of that mapping array. Indexing a record reads
 * its fields into a point, maps it to a key and overwrites the key's slot with the row. Removal
 * writes Integer.MAX_VALUE into the slot instead.
 */
package com.ixdaro.database.datastore.private_.index.impl;

import com.ixdaro.database.datastore.private_.index.IMultiVersionRecordIndex;
import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;
import com.ixdaro.tech.mvcc.internal.array.impl.ChunkedIntegerArray;
import com.ixdaro.tech.mvcc.internal.array.impl.IntegerArrayTransaction;
import com.ixdaro.tech.mvcc.internal.array.impl.MultiVersionIntegerArray;
import com.ixdaro.tech.records.api.IRecordReader;

import java.util.Arrays;
import java.util.List;
import java.util.function.BiConsumer;

import lombok.NonNull;

/**
 * Simple {index: row} implementation where keys are stored in a dictionary, a one-int key
 * representing one or several fields.
 *
 */
public class MultiVersionCompositeUniqueRecordIndex
		extends AMultiVersionUniqueRecordIndex<CompositeUniqueRecordIndexBase> {

	public MultiVersionCompositeUniqueRecordIndex(
			final int[] fieldPositions,
			final List<String> fieldNames,
			final @NonNull IWritableDictionary<int[]> dictionary,
			final int chunkSize
	) {
		super(new CompositeUniqueRecordIndexBase(
				IMultiVersionRecordIndex.ID_GENERATOR.getAsLong(),
				fieldPositions,
				fieldNames,
				dictionary,
				new MultiVersionIntegerArray(new ChunkedIntegerArray(chunkSize, false))
		));

		// The check runs only after super(...), because Java requires that call first, so a base
		// is already built and an id already drawn from ID_GENERATOR even when this throws; fewer
		// than two positions or names is rejected.
		if (fieldPositions.length < 2 || fieldNames.size() < 2) {
			throw new IllegalArgumentException(
					"Composite index must be created with at least 2 fields,"
							+ " given fields are " + fieldNames + " at " + Arrays.toString(fieldPositions) + ".");
		}
	}

	/**
	 * Internal use.
	 *
	 * @param base the base {@code CompositeUniqueRecordIndexBase} to be exposed by this
	 *             index
	 */
	protected MultiVersionCompositeUniqueRecordIndex(CompositeUniqueRecordIndexBase base) {
		super(base);
	}

	@Override
	protected UniqueRecordTransaction createNewTransaction(IntegerArrayTransaction mappingTransaction) {
		// The transaction shares this index's base, for field positions and the dictionary, but
		// writes only into the forked mapping array it is given.
		return new UniqueRecordTransaction(base, mappingTransaction);
	}

	@Override
	public MultiVersionCompositeUniqueRecordIndex spawnMultiVersionTree(
			BiConsumer<Object, Object> baseConsumer
	) {
		return new MultiVersionCompositeUniqueRecordIndex(
				base.spawnMultiVersionTree(baseConsumer)
		);
	}

	/**
	 * Transaction of {@code UniqueRecordIndex}.
	 */
	protected static class UniqueRecordTransaction
			extends AUniqueRecordIndexTransaction<CompositeUniqueRecordIndexBase> {

		/**
		 * Constructor.
		 *
		 * @param base               the root base
		 * @param mappingTransaction the forked array
		 */
		public UniqueRecordTransaction(
				CompositeUniqueRecordIndexBase base,
				IntegerArrayTransaction mappingTransaction
		) {
			super(base, mappingTransaction);
		}

		@Override
		public int index(final IRecordReader recordReader, final int row) {
			// Reads the indexed fields into an int[] point, then delegates to the point overload.
			return index(RecordIndexUtil.createBuffer(recordReader, getFieldPositions()), row);
		}

		@Override
		public int index(final int[] point, final int row) {
			final int key = base.mapValue(point);
			// The old slot value is returned so the caller sees which row, if any, this write
			// replaced; the overwrite happens regardless.
			final int previousValue = mappingTransaction.getValue(key);
			mappingTransaction.set(key, row);
			return previousValue;
		}

		@Override
		public void remove(final IRecordReader recordReader) {
			remove(RecordIndexUtil.createBuffer(recordReader, getFieldPositions()));
		}

		@Override
		public void remove(final int[] point) {
			// Uses getKey rather than mapValue, and the assert requires the tuple to be known
			// already (key != -1), printing the point when assertions are enabled.
			final int key = base.getKey(point);
			assert key != -1 : Arrays.toString(point);
			// A later index() of the same tuple gets Integer.MAX_VALUE back as its previous value.
			mappingTransaction.set(key, Integer.MAX_VALUE);
		}
	}
}
