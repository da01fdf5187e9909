package com.ixdaro.tech.dictionaries.internal.impl;

import com.ixdaro.tech.chunks.internal.pool.impl.ATasksPerNumaNode;
import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * A view of a point dictionary whose points have their coordinates in another order: coordinate
 * {@code c} of a stored point is coordinate {@code mapping[c]} of the point seen through this view.
 * Positions are those of the underlying dictionary.
 */
public class IntegerArrayPermutationDictionary implements IWritableDictionary<int[]> {

	/** The underlying dictionary. */
	protected AFixedLengthIntegerArrayDictionary underlying;

	/** The mapping of the coordinates. */
	protected int[] mapping;

	/**
	 * @param underlying the dictionary holding the points
	 * @param mapping the mapping of the coordinates
	 */
	public IntegerArrayPermutationDictionary(final AFixedLengthIntegerArrayDictionary underlying, final int[] mapping) {
		this.underlying = underlying;
		this.mapping = mapping;
	}

	/**
	 * Stacks a permutation on another one.
	 *
	 * @param permuted the permuted view
	 * @param mapping the mapping of the coordinates of the points of that view
	 */
	public IntegerArrayPermutationDictionary(final IntegerArrayPermutationDictionary permuted, final int[] mapping) {
		this.underlying = permuted.underlying;
		this.mapping = new int[permuted.mapping.length];
		for (int c = 0; c < this.mapping.length; c++) {
			this.mapping[c] = mapping[permuted.mapping[c]];
		}
	}

	@Override
	public int map(final int[] key) {
		return this.underlying.map(key, this.mapping);
	}

	@Override
	public int[] read(final int position) {
		return this.underlying.readKey(position, this.mapping);
	}

	@Override
	public int getPosition(final int[] key) {
		return this.underlying.getPosition(key, this.mapping);
	}

	@Override
	public int size() {
		return this.underlying.size();
	}

	@Override
	public int getOrder() {
		return this.underlying.getOrder();
	}

	@Override
	public long getDictionaryId() {
		return this.underlying.getDictionaryId();
	}

	@Override
	public ATasksPerNumaNode compress(final boolean destroyOnly) {
		return this.underlying.compress(destroyOnly);
	}

	@Override
	public void destroy() {
		this.underlying.destroy();
	}

	@Override
	public AMemoryStatistic getMemoryStatistic(final IInternalMemoryMonitored.IMemoryCollector blockIdsCollector) {
		return this.underlying.getMemoryStatistic(blockIdsCollector);
	}

	@Override
	public void writeExternal(final ObjectOutput out) throws IOException {
		out.writeObject(this.underlying);
		out.writeObject(this.mapping);
	}

	@Override
	public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
		this.underlying = (AFixedLengthIntegerArrayDictionary) in.readObject();
		this.mapping = (int[]) in.readObject();
	}
}
