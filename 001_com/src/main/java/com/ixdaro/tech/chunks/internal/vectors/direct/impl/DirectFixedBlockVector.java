package com.ixdaro.tech.chunks.internal.vectors.direct.impl;

import com.ixdaro.tech.chunks.api.vectors.AllocationType;
import com.ixdaro.tech.chunks.internal.vectors.block.impl.AFixedBlockVector;

/** A vector over a range of a {@link DirectBlock}. */
public class DirectFixedBlockVector extends AFixedBlockVector<DirectBlock> {

	private static final long serialVersionUID = 1L;

	public DirectFixedBlockVector(final DirectBlock block, final int position, final int length) {
		super(block, position, length);
	}

	@Override
	protected DirectFixedBlockVector createVector(final DirectBlock block, final int position, final int length) {
		return new DirectFixedBlockVector(block, position, length);
	}

	@Override
	protected double squaredEuclideanDistance(final DirectBlock block, final int position) {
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
}
