/*
 * Builds unique indexes for a partition. createSingleIndex makes a single-field index over an
 * Integer dictionary, and createCompositeIndex makes a composite index over an int[] dictionary.
 * The class also exposes per-partition get, set and clear operations on a dictionary cache held by
 * the dictionary factory. UniqueIndexesPartitionFactory reaches these operations through its own
 * methods.
 */
package com.ixdaro.database.datastore.private_.index.impl;

import com.ixdaro.database.datastore.private_.index.IMultiVersionUniqueRecordIndex;
import com.ixdaro.database.datastore.private_.index.IPartitionDictionaryFactory;
import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;

import gnu.trove.list.TIntList;

import java.util.List;

/**
 * {@link APartitionIndexFactory} for {@link IMultiVersionUniqueRecordIndex}.
 *
 * @see APartitionIndexFactory
 */
public class UniqueIndexPartitionFactory extends APartitionIndexFactory<IMultiVersionUniqueRecordIndex> {
	/**
	 * Constructor.
	 *
	 * @param fieldPositions the field (in the record format) for each part of
	 *                       the key
	 * @param chunkSize      the size of a chunk of the index
	 */
	public UniqueIndexPartitionFactory(TIntList fieldPositions,
			List<String> fieldNames,
			IPartitionDictionaryFactory dictionaryFactory,
			int chunkSize) {
		super(fieldPositions, fieldNames,
				dictionaryFactory, chunkSize);
	}

	@Override
	protected IMultiVersionUniqueRecordIndex createSingleIndex(
			int fieldPosition,
			IWritableDictionary<Integer> dictionary,
			int chunkSize, List<String> fieldName) {
		// Wraps the single field position in a one-element array, the form the index constructor
		// takes.
		return new MultiVersionUniqueRecordIndex(new int[] { fieldPosition },
				fieldName, dictionary, chunkSize);
	}

	@Override
	protected IMultiVersionUniqueRecordIndex createCompositeIndex(
			int[] fieldPositions,
			IWritableDictionary<int[]> dictionary,
			int chunkSize, List<String> fieldNames) {
		return new MultiVersionCompositeUniqueRecordIndex(
				fieldPositions, fieldNames, dictionary, chunkSize);
	}
	
	/**
	 * Cache access is keyed by partition id and forwarded to dicFactory, which is inherited from
	 * the superclass.
	 */
	protected IWritableDictionary<?> getDictionaryFactoryCache(
			int partitionId) {
		return dicFactory.getCache(partitionId);
	}

	protected IWritableDictionary<?> setDictionaryFactoryCache(
			int partitionId, IWritableDictionary<?> dictionary) {
		// Returns whatever setCache returns for this partition.
		return dicFactory.setCache(partitionId, dictionary);
	}

	protected IWritableDictionary<?> clearDictionaryFactoryCache(
			int partitionId) {
		return dicFactory.clearCache(partitionId);
	}
}
