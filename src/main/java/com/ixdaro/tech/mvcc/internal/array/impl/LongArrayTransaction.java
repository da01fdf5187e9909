package com.ixdaro.tech.mvcc.internal.array.impl;

import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.internal.array.ILongArrayTransaction;
import gnu.trove.map.TIntLongMap;
import gnu.trove.map.hash.TIntLongHashMap;

/**
 * Transaction on a transactional {@code long} array: the written values are kept aside until the
 * commit merges them into the array.
 */
public class LongArrayTransaction implements ILongArrayTransaction {

	/** The array written to at commit. */
	protected final ALongArray base;
	/** The values written in this transaction, by index. */
	protected final TIntLongMap newDelta = new TIntLongHashMap();
	/** The size of the array in this transaction. */
	protected int size;

	/**
	 * @param base the array written to at commit
	 */
	public LongArrayTransaction(final ALongArray base) {
		this.base = base;
		this.size = base.size();
	}

	@Override
	public void set(final int index, final long value) {
		if (index < 0) {
			throw new IllegalArgumentException("Index cannot be negative: " + index);
		}
		this.newDelta.put(index, value);
		this.size = Math.max(this.size, index + 1);
	}

	@Override
	public long getValue(final int index) {
		if (index < 0 || index >= this.size) {
			return this.base.getEmptyValue();
		}
		if (this.newDelta.containsKey(index)) {
			return this.newDelta.get(index);
		}
		return this.base.getValue(index);
	}

	@Override
	public void transferValues(final int[] indices, final long[] values, final int length) {
		for (int i = 0; i < length; i++) {
			values[i] = getValue(indices[i]);
		}
	}

	@Override
	public int size() {
		return this.size;
	}

	@Override
	public long getEmptyValue() {
		return this.base.getEmptyValue();
	}

	/**
	 * @return for each index written in this transaction, its value before the transaction
	 */
	@Override
	public TIntLongMap getDelta() {
		final TIntLongMap oldValues = new TIntLongHashMap(this.newDelta.size());
		this.newDelta.forEachKey(index -> {
			oldValues.put(index, this.base.getValue(index));
			return true;
		});
		return oldValues;
	}

	@Override
	public TIntLongMap getNewDelta() {
		return this.newDelta;
	}

	@Override
	public void reset() {
		this.newDelta.clear();
		this.size = this.base.size();
	}

	@Override
	public boolean isEmpty() {
		return this.newDelta.isEmpty() && this.size == this.base.size();
	}

	@Override
	public void prepareCommit(final IEpoch epoch) {
		// The values are merged when the version is created.
	}

	@Override
	public void commit(final IEpoch epoch) {
		// The values are merged when the version is created.
	}

	@Override
	public void rollback() {
		reset();
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[size=" + this.size + ", written=" + this.newDelta.size() + "]";
	}
}
