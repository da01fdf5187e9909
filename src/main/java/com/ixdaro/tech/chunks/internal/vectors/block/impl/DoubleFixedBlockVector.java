/*
 * Double-typed vector over a fixed position range of a block; AFixedBlockVector holds the block,
 * position and length, and this class fills in its hooks with double reads. Sorting and heap
 * cloning both go through a heap copy, so the block range is left untouched.
 */
package com.ixdaro.tech.chunks.internal.vectors.block.impl;

import com.ixdaro.tech.chunks.api.vectors.AllocationType;
import com.ixdaro.tech.chunks.api.vectors.ArrayVectorUtils;
import com.ixdaro.tech.chunks.api.vectors.ITransientVector;
import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.internal.vectors.block.IBlock;

/** A vector of doubles over a fixed range of a block. */
public class DoubleFixedBlockVector<B extends IBlock> extends AFixedBlockVector<B> {

	private static final long serialVersionUID = 1L;

	public DoubleFixedBlockVector(final B block, final int position, final int length) {
		super(block, position, length);
	}

	@Override
	protected DoubleFixedBlockVector<B> createVector(final B block, final int position, final int length) {
		return new DoubleFixedBlockVector<>(block, position, length);
	}

	@Override
	protected double squaredEuclideanDistance(final B block, final int position) {
		// Sums the squares of this.length components read as doubles from position onward; e.g.
		// components 3 and 4 give 25.
		double s = 0;
		for (int i = 0; i < this.length; i++) {
			final double a = block.readDouble(position + i);
			s += a * a;
		}
		return s;
	}

	@Override
	public AllocationType getAllocation() {
		return AllocationType.DIRECT;
	}

	@Override
	public ITransientVector sort() {
		// Sorts a heap copy in place, so the block range keeps its order.
		final ITransientVector sorted = ArrayVectorUtils.doubleVector(toDoubleArray());
		sorted.sortInPlace();
		return sorted;
	}

	@Override
	public IVector cloneOnHeap() {
		return ArrayVectorUtils.doubleVector(toDoubleArray());
	}
}
