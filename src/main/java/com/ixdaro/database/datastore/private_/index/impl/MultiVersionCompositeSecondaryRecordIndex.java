package com.ixdaro.database.datastore.private_.index.impl;

import com.ixdaro.database.datastore.private_.index.IMultiVersionRecordIndex;
import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;

import java.util.Arrays;
import java.util.List;
import java.util.function.BiConsumer;

import lombok.NonNull;

/**
 * Simple {index: values} implementation where keys are stored in a dictionary, a one-int key
 * representing one or several fields.
 *
 */
public class MultiVersionCompositeSecondaryRecordIndex extends
		AMultiVersionSecondaryRecordIndex<CompositeSecondaryRecordIndexBase> {

	/**
	 * Constructor.
	 *
	 * @param fieldPositions The positions of the fields indexed in the table.
	 * @param fieldNames     The names of the indexed fields.
	 * @param dictionary     The storage for the indexed fields.
	 * @param chunkSize The size of each of the chunks holding the index data.
	 */
	public MultiVersionCompositeSecondaryRecordIndex(
			final int[] fieldPositions,
			final List<String> fieldNames,
			final @NonNull IWritableDictionary<int[]> dictionary,
			final int chunkSize
	) {
		// super must come first, so the field count is checked after the base is built. A bad call
		// still throws before the index is returned.
		super(new CompositeSecondaryRecordIndexBase(
				IMultiVersionRecordIndex.ID_GENERATOR.getAsLong(),
				fieldPositions,
				fieldNames,
				dictionary,
				new MultiVersionLazyDeleteLinkedIndex(chunkSize, false)));
		// A composite index needs at least two fields; single-field indexes use
		// MultiVersionSecondaryRecordIndex.
		if (fieldPositions.length < 2 || fieldNames.size() < 2) {
			throw new IllegalArgumentException("Composite index must be created with at least 2 fields,"
					+ " given fields are " + fieldNames + " at " + Arrays.toString(fieldPositions) + ".");
		}
	}

	/**
	 * Internal use.
	 *
	 * @param base the base {@code CompositeSecondaryRecordIndexBase} to be exposed by
	 *             this index
	 */
	protected MultiVersionCompositeSecondaryRecordIndex(CompositeSecondaryRecordIndexBase base) {
		super(base);
	}

	@Override
	public MultiVersionCompositeSecondaryRecordIndex spawnMultiVersionTree(
			BiConsumer<Object, Object> baseConsumer
	) {
		// Goes through the protected constructor, so no field check is repeated for a spawned
		// base.
		return new MultiVersionCompositeSecondaryRecordIndex(
				base.spawnMultiVersionTree(baseConsumer)
		);
	}
}
