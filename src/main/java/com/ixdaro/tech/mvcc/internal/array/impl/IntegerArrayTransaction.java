package com.ixdaro.tech.mvcc.internal.array.impl;

import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.internal.array.IIntegerArrayTransaction;
import gnu.trove.map.TIntIntMap;
import gnu.trove.map.hash.TIntIntHashMap;

/**
 * Transaction on a transactional {@code int} array: the written values are kept aside until the
 * commit merges them into the array.
 */
public class IntegerArrayTransaction implements IIntegerArrayTransaction {

	/** The array written to at commit. */
	protected final AIntegerArray base;
	/** The values written in this transaction, by index. */
	protected final TIntIntMap newDelta = new TIntIntHashMap();
	/** The size of the array in this transaction. */
	protected int size;

	/**
	 * @param base the array written to at commit
	 */
	public IntegerArrayTransaction(final AIntegerArray base) {
		this.base = base;
		this.size = base.size();
	}

	@Override
	public void set(final int index, final int value) {
		if (index < 0) {
			throw new IllegalArgumentException("Index cannot be negative: " + index);
		}
		this.newDelta.put(index, value);
		this.size = Math.max(this.size, index + 1);
	}

	@Override
	public int getValue(final int index) {
		if (index < 0 || index >= this.size) {
			return this.base.getEmptyValue();
		}
		if (this.newDelta.containsKey(index)) {
			return this.newDelta.get(index);
		}
		return this.base.getValue(index);
	}

	@Override
	public void transferValues(final int[] indices, final int[] values, final int length) {
		for (int i = 0; i < length; i++) {
			values[i] = getValue(indices[i]);
		}
	}

	@Override
	public int size() {
		return this.size;
	}

	@Override
	public int getEmptyValue() {
		return this.base.getEmptyValue();
	}

	/**
	 * @return for each index written in this transaction, its value before the transaction
	 */
	@Override
	public TIntIntMap getDelta() {
		final TIntIntMap oldValues = new TIntIntHashMap(this.newDelta.size());
		this.newDelta.forEachKey(index -> {
			oldValues.put(index, this.base.getValue(index));
			return true;
		});
		return oldValues;
	}

	@Override
	public TIntIntMap getNewDelta() {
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
