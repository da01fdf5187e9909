/*
 * Groups one UniqueIndexPartitionFactory per unique index and builds arrays of unique indexes
 * through the base class. Its cache methods choose the sub-factory by index position and forward
 * the partition id to it.
 */
package com.ixdaro.database.datastore.private_.index.impl;

import com.ixdaro.database.datastore.private_.index.IMultiVersionUniqueRecordIndex;
import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;

import java.util.List;

/**
 * {@link APartitionIndexesFactory} for {@link IMultiVersionUniqueRecordIndex}.
 *
 * @see APartitionIndexesFactory
 */
public class UniqueIndexesPartitionFactory
		extends APartitionIndexesFactory<IMultiVersionUniqueRecordIndex> {
	/**
	 * Constructor.
	 *
	 * @param subFactories the factories to create each index
	 */
	public UniqueIndexesPartitionFactory(
			List<UniqueIndexPartitionFactory> subFactories) {
		super(subFactories);
	}

	@Override
	protected IMultiVersionUniqueRecordIndex[] createContentArray() {
		// The array is sized by size(), so it has one slot for each index position.
		return new IMultiVersionUniqueRecordIndex[size()];
	}
	
	public IWritableDictionary<?> getDictionaryFactoryCache(int indexPosition,
			int partitionId) {
		// indexPosition selects the sub-factory and partitionId selects the cache entry inside it.
		return getFactory(indexPosition)
				.getDictionaryFactoryCache(partitionId);
	}

	public IWritableDictionary<?> setDictionaryFactoryCache(int indexPosition,
			int partitionId, IWritableDictionary<?> dictionary) {
		return getFactory(indexPosition)
				.setDictionaryFactoryCache(partitionId, dictionary);
	}

	public IWritableDictionary<?> clearDictionaryFactoryCache(
			int indexPosition, int partitionId) {
		return getFactory(indexPosition)
				.clearDictionaryFactoryCache(partitionId);
	}

	@Override
	protected UniqueIndexPartitionFactory getFactory(int position) {
		// The cast holds because the constructor takes only a list of UniqueIndexPartitionFactory.
		return (UniqueIndexPartitionFactory) super.getFactory(position);
	}
}
