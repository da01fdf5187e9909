package com.ixdaro.tech.chunks.internal.vectors.block.impl;

import com.ixdaro.tech.chunks.api.vectors.AllocationType;
import com.ixdaro.tech.chunks.api.vectors.ArrayVectorUtils;
import com.ixdaro.tech.chunks.internal.memory.impl.ActiveCollector;
import com.ixdaro.tech.chunks.internal.vectors.block.IBlock;
import com.ixdaro.tech.core.internal.index.Bits;

/**
 * A block vector whose reads and writes hold a fence and check that the block still has the id
 * packed in the position; when it does not, they take the slow path through
 * {@link #getBlock()}.
 */
public abstract class ABlockVector<B extends IBlock> extends AFixedBlockVector<B> {

	private static final long serialVersionUID = 1L;

	protected ABlockVector(final B block, final int positionFirst, final int length) {
		super(block, positionFirst, length);
	}

	/** Whether the block has the id packed in {@code position}. */
	public static boolean validateBlock(final IBlock block, final long position) {
		return block != null && block.getId() == Bits.unpack1(position);
	}

	/** The position in its block packed in {@code position}. */
	public static int getBlockPosition(final long position) {
		return Bits.unpack2(position);
	}

	/** Protects the memory of the block while it is used. */
	protected Object acquireFence() {
		return ActiveCollector.INSTANCE.acquireFence();
	}

	protected void releaseFence(final Object fence) {
		ActiveCollector.INSTANCE.releaseFence(fence);
	}

	@Override
	public AllocationType getAllocation() {
		return AllocationType.DIRECT;
	}

	protected double slowReadDouble(final int index) {
		return getBlock().readDouble(this.position + index);
	}

	protected void slowWriteDouble(final int index, final double value) {
		getBlock().writeDouble(this.position + index, value);
	}

	protected void slowWriteDouble(final double[] src) {
		getBlock().write(this.position, src);
	}

	protected void slowWriteFloat(final float[] src) {
		getBlock().write(this.position, src);
	}

	protected void slowWriteLong(final long[] src) {
		getBlock().write(this.position, src);
	}

	protected void slowWriteInt(final int[] src) {
		getBlock().write(this.position, src);
	}

	protected void slowTransferDouble(final double[] dst) {
		getBlock().transfer(this.position, dst);
	}

	protected double slowQuantileDouble(final double r) {
		return ArrayVectorUtils.doubleVector(toDoubleArray()).quantileDouble(r);
	}
}
