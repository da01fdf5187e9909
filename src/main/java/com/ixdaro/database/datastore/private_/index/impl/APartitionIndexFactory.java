package com.ixdaro.database.datastore.private_.index.impl;

import com.ixdaro.database.datastore.private_.IPartitionIndexFactory;
import com.ixdaro.database.datastore.private_.index.IMultiVersionRecordIndex;
import com.ixdaro.database.datastore.private_.index.IPartitionDictionaryFactory;
import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;

import gnu.trove.list.TIntList;

import java.util.List;

/**
 * Base of the factories creating one index of a store in each partition: an index on a single
 * field uses a dictionary of the field values, an index on several fields a dictionary of points.
 *
 * @param <T> the type of index
 */
public abstract class APartitionIndexFactory<T extends IMultiVersionRecordIndex> implements IPartitionIndexFactory<T> {

	/** Positions of the indexed fields in the record format. */
	protected final int[] fieldPositions;

	/** Names of the indexed fields. */
	protected final List<String> fieldNames;

	/** Factory of the dictionary of the index in each partition. */
	protected final IPartitionDictionaryFactory dicFactory;

	/** Chunk size of the index. */
	protected final int chunkSize;

	/**
	 * @param fieldPositions the positions of the indexed fields
	 * @param fieldNames the names of the indexed fields
	 * @param dicFactory the factory of the dictionary of the index
	 * @param chunkSize the chunk size of the index
	 */
	protected APartitionIndexFactory(
			final TIntList fieldPositions,
			final List<String> fieldNames,
			final IPartitionDictionaryFactory dicFactory,
			final int chunkSize) {
		this.fieldPositions = fieldPositions.toArray();
		this.fieldNames = fieldNames;
		this.dicFactory = dicFactory;
		this.chunkSize = chunkSize;
	}

	@Override
	public int[] getFieldPositions() {
		return this.fieldPositions.clone();
	}

	@Override
	@SuppressWarnings("unchecked")
	public T create(final int partitionId) {
		final IWritableDictionary<?> dictionary = this.dicFactory.create(partitionId);
		if (this.fieldPositions.length == 1) {
			return createSingleIndex(this.fieldPositions[0], (IWritableDictionary<Integer>) dictionary, this.chunkSize, this.fieldNames);
		}
		return createCompositeIndex(this.fieldPositions.clone(), (IWritableDictionary<int[]>) dictionary, this.chunkSize, this.fieldNames);
	}

	/**
	 * Creates an index on a single field.
	 *
	 * @param fieldPosition the position of the field
	 * @param dictionary the dictionary of the field values
	 * @param chunkSize the chunk size
	 * @param fieldName the name of the field (a list of one)
	 * @return the index
	 */
	protected abstract T createSingleIndex(int fieldPosition, IWritableDictionary<Integer> dictionary, int chunkSize, List<String> fieldName);

	/**
	 * Creates an index on several fields.
	 *
	 * @param fieldPositions the positions of the fields
	 * @param dictionary the dictionary of the points
	 * @param chunkSize the chunk size
	 * @param fieldNames the names of the fields
	 * @return the index
	 */
	protected abstract T createCompositeIndex(int[] fieldPositions, IWritableDictionary<int[]> dictionary, int chunkSize, List<String> fieldNames);
}
