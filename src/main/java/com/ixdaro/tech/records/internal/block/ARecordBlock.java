package com.ixdaro.tech.records.internal.block;

import com.ixdaro.tech.records.api.IRecordBlock;
import com.ixdaro.tech.records.api.IRecordReader;

/**
 * Base of the record blocks: holds the immutability mark.
 *
 * @param <RecordT> the type of the records given by the iterator
 */
public abstract class ARecordBlock<RecordT extends IRecordReader> implements IRecordBlock<RecordT> {

	/** Whether the block has been marked immutable. */
	protected volatile boolean immutable;

	@Override
	public boolean isImmutable() {
		return this.immutable;
	}

	@Override
	public void markImmutable() {
		this.immutable = true;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[size=" + size() + ", format=" + getRecordFormat() + "]";
	}
}
