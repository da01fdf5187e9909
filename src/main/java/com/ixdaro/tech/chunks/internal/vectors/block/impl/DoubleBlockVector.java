/*
 * Holds double values in a block-backed vector whose position packs a block id together with an
 * offset. Each access takes a fence, compares the current block's id with the id packed in the
 * position, and then either indexes the block at the unpacked offset or falls back to a slow path;
 * the fence is released in a finally block. Int, long, float, Object writes and all adds funnel
 * into writeDouble. Sort, average and cloneOnHeap work from a copied array or the sum, and
 * sub-views are built as DoubleFixedBlockVector.
 */
package com.ixdaro.tech.chunks.internal.vectors.block.impl;

import com.ixdaro.tech.chunks.api.vectors.ArrayVectorUtils;
import com.ixdaro.tech.chunks.api.vectors.ITransientVector;
import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.internal.vectors.block.IBlock;
import com.ixdaro.tech.core.internal.index.Bits;

import java.util.Arrays;

/**
 * Block vector implementation for double values.
 *
 */
public class DoubleBlockVector<B extends IBlock> extends ABlockVector<B> {

	public DoubleBlockVector(B block,
			int positionFirst,
			int length) {
		super(block, positionFirst, length);
	}

	@Override
	public ITransientVector sort() {
		// The block is never reordered: values are copied out, sorted and returned as a new
		// array-backed vector, with the fence held only for the copy.
		final Object fence = this.acquireFence();
		try {
			final double[] a = this.toDoubleArray();
			Arrays.sort(a);
			return ArrayVectorUtils.doubleVector(a);
		} finally {
			this.releaseFence(fence);
		}
	}

	@Override
	public Double read(final int index) {
		// Boxes the primitive read, so it goes through the same fence and id check.
		return this.readDouble(index);
	}

	@Override
	public double readDouble(final int index) {

		// The fence spans the bounds check, the id comparison and the read, so the block stays
		// pinned until the finally block runs, even if the check throws.
		final Object fence = this.acquireFence();
		try {
			this.checkIndex(index);
			final B block = this.getBlock();

			final long pos = this.position;
			final int id = block.getId();
			final int posId = Bits.unpack1(pos);
			// A mismatch means the block in hand is not the one the packed position refers to, so
			// the stored offset must not index it. For example, id 7 with offset 100 against a
			// block of id 9 goes to slowReadDouble, while a block of id 7 reads slot 100 + index.
			if (id != posId) {
				return this.slowReadDouble(index);
			}
			final int position = Bits.unpack2(pos);
			return block.readDouble(position + index);
		} finally {
			this.releaseFence(fence);
		}
	}

	@Override
	public void write(final int index, final Object value) {
		// Non-Number values, including null, are dropped without writing anything.
		if (value instanceof Number) {
			this.writeDouble(index, ((Number) value).doubleValue());
		}
	}

	@Override
	public void writeInt(final int index, final int value) {
		// Widens to double; long values beyond 2^53 in magnitude are rounded by this conversion.
		this.writeDouble(index, (double) value);
	}

	@Override
	public void writeLong(final int index, final long value) {
		this.writeDouble(index, (double) value);
	}

	@Override
	public void writeFloat(final int index, final float value) {
		this.writeDouble(index, (double) value);
	}

	@Override
	public void writeDouble(final int index, final double value) {

		final Object fence = this.acquireFence();
		try {
			this.checkIndex(index);
			final B block = this.getBlock();

			final long pos = this.position;
			final int id = block.getId();
			final int posId = Bits.unpack1(pos);
			if (id != posId) {
				this.slowWriteDouble(index, value);
				return;
			}
			final int position = Bits.unpack2(pos);
			block.writeDouble(position + index, value);
		} finally {
			this.releaseFence(fence);
		}
	}

	@Override
	public void addInt(final int position, final int addedValue) {
		// The added values are widened to double and go through addDouble's read-then-write.
		this.addDouble(position, addedValue);
	}

	@Override
	public void addLong(final int position, final long addedValue) {
		this.addDouble(position, addedValue);
	}

	@Override
	public void addFloat(final int position, final float addedValue) {
		this.addDouble(position, addedValue);
	}

	@Override
	public void addDouble(final int position, final double addedValue) {

		final Object fence = this.acquireFence();
		try {
			// Not atomic: the value could be modified between the read and the write
			this.writeDouble(position, this.readDouble(position) + addedValue);
		} finally {
			this.releaseFence(fence);
		}
	}

	@Override
	public void copyFrom(final int[] src) {

		final Object fence = this.acquireFence();
		try {
			// Uses the same id check as readDouble; the int array is handed either to the block's
			// int overload or to slowWriteInt.
			this.checkIndex(0, src.length);
			final B block = this.getBlock();

			final long pos = this.position;
			final int id = block.getId();
			final int posId = Bits.unpack1(pos);
			if (id != posId) {
				this.slowWriteInt(src);
				return;
			}
			final int position = Bits.unpack2(pos);
			block.write(position, src);
		} finally {
			this.releaseFence(fence);
		}
	}

	@Override
	public void copyFrom(final long[] src) {

		final Object fence = this.acquireFence();
		try {
			this.checkIndex(0, src.length);
			final B block = this.getBlock();

			final long pos = this.position;
			final int id = block.getId();
			final int posId = Bits.unpack1(pos);
			if (id != posId) {
				this.slowWriteLong(src);
				return;
			}
			// The unpacked offset, not the packed long, is what indexes the block.
			final int position = Bits.unpack2(pos);
			block.write(position, src);
		} finally {
			this.releaseFence(fence);
		}
	}

	@Override
	public void copyFrom(final float[] src) {

		final Object fence = this.acquireFence();
		try {
			this.checkIndex(0, src.length);
			final B block = this.getBlock();

			final long pos = this.position;
			final int id = block.getId();
			final int posId = Bits.unpack1(pos);
			if (id != posId) {
				this.slowWriteFloat(src);
				return;
			}
			final int position = Bits.unpack2(pos);
			block.write(position, src);
		} finally {
			this.releaseFence(fence);
		}
	}

	@Override
	public void copyFrom(final double[] src) {

		final Object fence = this.acquireFence();
		try {
			this.checkIndex(0, src.length);
			final B block = this.getBlock();

			final long pos = this.position;
			final int id = block.getId();
			final int posId = Bits.unpack1(pos);
			if (id != posId) {
				this.slowWriteDouble(src);
				return;
			}
			final int position = Bits.unpack2(pos);
			block.write(position, src);
		} finally {
			this.releaseFence(fence);
		}
	}

	@Override
	public void copyTo(final double[] dst) {

		final Object fence = this.acquireFence();
		try {
			this.checkIndex(0, dst.length);
			final B block = this.getBlock();

			final long pos = this.position;
			final int id = block.getId();
			final int posId = Bits.unpack1(pos);
			if (id != posId) {
				this.slowTransferDouble(dst);
				return;
			}
			final int position = Bits.unpack2(pos);
			block.transfer(position, dst);
		} finally {
			this.releaseFence(fence);
		}
	}

	@Override
	protected DoubleFixedBlockVector<B> createVector(final B block, final int position, final int length) {
		// Sub-views are bound to the given block and a plain offset, with no packed id to
		// re-check.
		return new DoubleFixedBlockVector<>(block, position, length);
	}

	@Override
	public double average() {

		final Object fence = this.acquireFence();
		try {
			// The fence covers the whole summation so the block cannot change under it.
			return this.sumDouble() / this.length;
		} finally {
			this.releaseFence(fence);
		}
	}

	@Override
	public double quantileDouble(final double r) {

		final Object fence = this.acquireFence();
		try {
			final B block = this.getBlock();

			final long pos = this.position;
			final int id = block.getId();
			final int posId = Bits.unpack1(pos);
			// Uses the same stale-id fallback as readDouble, routed to slowQuantileDouble.
			if (id != posId) {
				return this.slowQuantileDouble(r);
			}
			final int position = Bits.unpack2(pos);
			return block.quantileDouble(position, this.length, r);
		} finally {
			this.releaseFence(fence);
		}
	}

	@Override
	protected double squaredEuclideanDistance(final B block, final int position) {

		// Sums squares over length values from the offset the caller passes: 1, 2, 3 give 14.
		final Object fence = this.acquireFence();
		try {
			double s = 0;
			for (int i = 0; i < this.length; i++) {
				final double a = block.readDouble(position + i);
				s += a * a;
			}
			return s;
		} finally {
			this.releaseFence(fence);
		}
	}

	@Override
	public IVector cloneOnHeap() {

		final Object fence = this.acquireFence();
		try {
			// Copies the values into a new double array, so the result does not share storage with
			// the block.
			return ArrayVectorUtils.doubleVector(this.toDoubleArray());
		} finally {
			this.releaseFence(fence);
		}
	}

}
