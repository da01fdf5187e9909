/*
 * Base of heap vectors that view a slice of a Java array: it turns vector indices into array
 * indices and lets each vector act as its own block. Subclasses own the array and implement the
 * typed reads and writes through at, which checks the index against the view before adding the
 * offset. Reference counting and collection do nothing here and the reported memory footprint is
 * zero. reverse uses the boxed read and write, so it suits any component type, while sort works on
 * a heap clone.
 */
package com.ixdaro.tech.chunks.private_.vectors.array;

import com.ixdaro.tech.chunks.api.vectors.AllocationType;
import com.ixdaro.tech.chunks.api.vectors.ITransientVector;
import com.ixdaro.tech.chunks.api.vectors.impl.AVector;
import com.ixdaro.tech.chunks.internal.vectors.IInternalVector;
import com.ixdaro.tech.chunks.internal.vectors.block.IBlock;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.DefaultMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;

/**
 * Base of the on-heap vectors over a Java array, seen from {@code offset} for {@code length}
 * components. Such a vector is also a {@link IBlock} (block id 0) addressed from its first
 * component.
 */
public abstract class AArrayVector extends AVector implements ITransientVector, IInternalVector, IBlock {

	private static final long serialVersionUID = 1L;

	protected final int offset;

	protected final int length;

	protected AArrayVector(final int offset, final int length) {
		this.offset = offset;
		this.length = length;
	}

	@Override
	public int size() {
		return this.length;
	}

	/** Index in the backing array of component {@code index}. */
	protected int at(final int index) {
		// Checks against the view, not the array, then shifts by offset; e.g. offset 10 and index
		// 2 give array index 12.
		checkIndex(index);
		return this.offset + index;
	}

	@Override
	public int getId() {
		return 0;
	}

	@Override
	public int getBlockBindingId() {
		// The vector is its own block, so the block binding id is the vector's own binding id.
		return getBindingId();
	}

	@Override
	public void acquireReference() {}

	@Override
	public void releaseReference() {}

	@Override
	public void collect() {}

	@Override
	public AllocationType getAllocation() {
		return AllocationType.HEAP;
	}

	@Override
	public AMemoryStatistic getMemoryStatistic(final IInternalMemoryMonitored.IMemoryCollector collector) {
		// Reports zero for both footprint figures, with the concrete class as creator.
		return new DefaultMemoryStatistic.Builder().withMemoryFootPrint(0L, 0L)
				.withCreatorClasses(getClass())
				.build();
	}

	@Override
	public void reverse() {
		// Swaps from both ends toward the middle; with an odd length the middle component stays
		// put, and lengths 0 and 1 do nothing.
		for (int i = 0, j = this.length - 1; i < j; i++, j--) {
			final Object a = read(i);
			write(i, read(j));
			write(j, a);
		}
	}

	@Override
	public ITransientVector sort() {
		// Sorts a heap copy and leaves this vector's array untouched; the cast relies on
		// cloneOnHeap returning a transient vector.
		final ITransientVector copy = (ITransientVector) cloneOnHeap();
		copy.sortInPlace();
		return copy;
	}

	@Override
	public abstract ITransientVector subVector(int start, int length);

	@Override
	public void scale(final double v) {
		super.scale(v);
	}

	@Override
	public void scale(final float v) {
		super.scale(v);
	}

	@Override
	public void scale(final long v) {
		super.scale(v);
	}

	@Override
	public void scale(final int v) {
		super.scale(v);
	}

	@Override
	public void translate(final double v) {
		super.translate(v);
	}

	@Override
	public void translate(final float v) {
		super.translate(v);
	}

	@Override
	public void translate(final long v) {
		super.translate(v);
	}

	@Override
	public void translate(final int v) {
		super.translate(v);
	}
}
