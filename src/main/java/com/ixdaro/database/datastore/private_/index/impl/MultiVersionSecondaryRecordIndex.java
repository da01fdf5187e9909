package com.ixdaro.database.datastore.private_.index.impl;

import com.ixdaro.database.datastore.private_.index.IMultiVersionRecordIndex;
import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;

import java.util.Arrays;
import java.util.List;
import java.util.function.BiConsumer;

import lombok.NonNull;

/**
 * Multi-version secondary index on a loaded field.
 */
public class MultiVersionSecondaryRecordIndex
		extends AMultiVersionSecondaryRecordIndex<UnarySecondaryRecordIndexBase> {

	/**
	 * Constructor.
	 *
	 * @param fieldPosition the position of the field that this index handles.
	 * @param fieldName the name of the field that this index handles.
	 * @param dictionary the storage for the indexed field.
	 * @param chunkSize the size of each of the chunks holding the index data.
	 */
	public MultiVersionSecondaryRecordIndex(
			final int[] fieldPosition,
			final List<String> fieldName,
			final @NonNull IWritableDictionary<Integer> dictionary,
			final int chunkSize
	) {
		// super must come first, so the exactly-one-field check runs after the base is built.
		super(new UnarySecondaryRecordIndexBase(
				IMultiVersionRecordIndex.ID_GENERATOR.getAsLong(),
				fieldPosition,
				fieldName,
				dictionary,
				new MultiVersionLazyDeleteLinkedIndex(chunkSize, false)
		));
		// Multi-field indexes use MultiVersionCompositeSecondaryRecordIndex instead.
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
	 * @param base the base {@code UnarySecondaryRecordIndexBase} to be exposed by this
	 *             index
	 */
	protected MultiVersionSecondaryRecordIndex(UnarySecondaryRecordIndexBase base) {
		super(base);
	}

	@Override
	public MultiVersionSecondaryRecordIndex spawnMultiVersionTree(
			BiConsumer<Object, Object> baseConsumer
	) {
		// Uses the protected constructor, so the spawned base is not re-checked.
		return new MultiVersionSecondaryRecordIndex(
				base.spawnMultiVersionTree(baseConsumer)
		);
	}
}
