package com.ixdaro.tech.chunks.internal.vectors.block;

import com.ixdaro.tech.chunks.api.vectors.IVector;

/**
 * A vector whose components lie in a {@link IBlock}, from a position packed with the block id
 * (see {@link com.ixdaro.tech.core.internal.index.Bits#pack}).
 */
public interface IBlockVector<B extends IBlock> extends IVector {

	/** The block holding the components. */
	B getBlock();

	/** The packed (block id, first position) of the components. */
	long getPosition();

	/** {@link #getBlock()} read with volatile semantics. */
	B getBlockVolatile();

	/** {@link #getPosition()} read with volatile semantics. */
	long getPositionVolatile();

	/** Checks that the range [start, start + length) lies within this vector. */
	void checkIndex(int start, int length);
}
