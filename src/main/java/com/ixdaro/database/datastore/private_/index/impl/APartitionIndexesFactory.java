package com.ixdaro.database.datastore.private_.index.impl;

import com.ixdaro.database.datastore.private_.IPartitionIndexesFactory;
import com.ixdaro.database.datastore.private_.index.IMultiVersionRecordIndex;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the factories creating all the indexes of one type of a store in each partition, one
 * sub factory per index, in a fixed order.
 *
 * @param <T> the type of index
 */
public abstract class APartitionIndexesFactory<T extends IMultiVersionRecordIndex> implements IPartitionIndexesFactory<T> {

	/** The factory of each index. */
	protected final List<? extends APartitionIndexFactory<T>> subFactories;

	/**
	 * @param subFactories the factory of each index
	 */
	protected APartitionIndexesFactory(final List<? extends APartitionIndexFactory<T>> subFactories) {
		this.subFactories = List.copyOf(subFactories);
	}

	/** @return a new array sized for the indexes of a partition */
	protected abstract T[] createContentArray();

	/**
	 * @param position the position of an index
	 * @return its factory
	 */
	protected APartitionIndexFactory<T> getFactory(final int position) {
		return this.subFactories.get(position);
	}

	@Override
	public T[] create(final int partitionId) {
		final T[] result = createContentArray();
		for (int i = 0; i < result.length; i++) {
			result[i] = getFactory(i).create(partitionId);
		}
		return result;
	}

	@Override
	public List<int[]> getFieldPositions() {
		final List<int[]> result = new ArrayList<>(this.subFactories.size());
		for (final APartitionIndexFactory<T> factory : this.subFactories) {
			result.add(factory.getFieldPositions());
		}
		return result;
	}

	@Override
	public int size() {
		return this.subFactories.size();
	}
}
