/*
 * Provides a vector view over a fixed range of one block, starting at a stored offset and holding
 * a fixed count of values. Each element access checks the caller's index and then adds the offset
 * before reading or writing the block. Bulk operations such as fill, scale, translate,
 * top/bottom-k, quantiles and hashing pass the offset and length to the block, which works over
 * that range. A fence is taken at construction and kept for the view's lifetime, so the
 * reference-counting hooks do nothing. Subclasses supply createVector for sub-views and
 * squaredEuclideanDistance for variance, and serialization swaps the view for an on-heap copy.
 */
package com.ixdaro.tech.chunks.internal.vectors.block.impl;

import com.ixdaro.tech.chunks.api.vectors.IRandomAccessVector;
import com.ixdaro.tech.chunks.api.vectors.impl.AVector;
import com.ixdaro.tech.chunks.api.vectors.impl.EmptyVector;
import com.ixdaro.tech.chunks.api.vectors.util.IPrimitiveIterator;
import com.ixdaro.tech.chunks.internal.memory.impl.ActiveCollector;
import com.ixdaro.tech.chunks.internal.vectors.IInternalVector;
import com.ixdaro.tech.chunks.internal.vectors.block.IBlock;
import com.ixdaro.tech.chunks.internal.vectors.block.IBlockVector;
import com.ixdaro.tech.core.internal.index.Bits;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatisticBuilder;
import com.ixdaro.tech.observability.internal.memory.DefaultMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;

import java.io.ObjectStreamException;

/**
 * An {@link IBlockVector} bound to a fixed block and position.
 * 
 * A FixedBlockVector holds a fence to prevent the collection of the block it holds.
 *
 */
public abstract class AFixedBlockVector<B extends IBlock>
		extends AVector
		implements IBlockVector<B>,
		IRandomAccessVector,
		IInternalVector {

	private static final long serialVersionUID = 1L;

	/** Block holding the vector data. */
	protected final B block;

	/** Position of the vector in the block. */
	protected final int position;

	/** the number of values in the vector. */
	protected final int length;

	/** Fence preventing the collection of the block. */
	protected final transient Object fence;

	/**
	 * Constructor.
	 *
	 * @param block    the block of data the vector is in.
	 * @param position the position of the vector in the block.
	 * @param length   the length of the vector.
	 */
	protected AFixedBlockVector(final B block,
			final int position,
			final int length) {
		// The fence is taken before any field is set and kept in a transient field, so it lasts as
		// long as this view and is not serialized; no method in this class releases it.
		this.fence = ActiveCollector.INSTANCE.acquireFence();

		this.block = block;
		this.length = length;
		// The arguments are stored without checks, and every later access relies on position +
		// length lying inside the block.
		this.position = position;
	}

	/**
	 * The view owns no collectable state of its own, because the block is held by the fence taken
	 * at construction.
	 */
	@Override
	public void collect() {
		// Nothing to do
	}

	@Override
	public long getPosition() {
		// Packs the block id and offset into one long with Bits.pack; both are final, so the
		// volatile variant can return the same value.
		return Bits.pack(this.block.getId(), this.position);
	}

	@Override
	public long getPositionVolatile() {
		return this.getPosition();
	}

	/**
	 * Reference counting is not needed for the same reason as collect: the fence already pins the
	 * block.
	 */
	@Override
	public void acquireReference() {
		// Nothing to do
	}

	@Override
	public void releaseReference() {
		// Nothing to do
	}

	@Override
	public B getBlock() {
		// Flags that fencing is needed before handing out the block; the read, write and bulk
		// methods reach the block through here, while getComponentType, getBindingId and
		// getMemoryStatistic read the field directly.
		ActiveCollector.needsFencing(true);
		return this.block;
	}

	@Override
	public B getBlockVolatile() {
		return this.getBlock();
	}

	@Override
	public int size() {
		return this.length;
	}

	@Override
	public int getComponentType() {
		return this.block.getComponentType();
	}

	@Override
	public int getBindingId() {
		return this.block.getBlockBindingId();
	}

	@Override
	public Object read(final int index) {
		// The bounds check is done on the view-relative index, which is then shifted by the
		// offset: with position 10, index 3 reads block slot 13.
		this.checkIndex(index);
		final B block = this.getBlock();
		return block.read(this.position + index);
	}

	@Override
	public double readDouble(final int index) {
		this.checkIndex(index);
		final B block = this.getBlock();
		return block.readDouble(this.position + index);
	}

	@Override
	public float readFloat(final int index) {
		this.checkIndex(index);
		final B block = this.getBlock();
		return block.readFloat(this.position + index);
	}

	@Override
	public long readLong(final int index) {
		this.checkIndex(index);
		final B block = this.getBlock();
		return block.readLong(this.position + index);
	}

	@Override
	public int readInt(final int index) {
		this.checkIndex(index);
		final B block = this.getBlock();
		return block.readInt(this.position + index);
	}

	@Override
	public void write(final int index, final Object value) {
		this.checkIndex(index);
		final B block = this.getBlock();
		block.write(this.position + index, value);
	}

	@Override
	public void writeDouble(final int index, final double value) {
		this.checkIndex(index);
		final B block = this.getBlock();
		block.writeDouble(this.position + index, value);
	}

	@Override
	public void writeFloat(final int index, final float value) {
		this.checkIndex(index);
		final B block = this.getBlock();
		block.writeFloat(this.position + index, value);
	}

	@Override
	public void writeLong(final int index, final long value) {
		this.checkIndex(index);
		final B block = this.getBlock();
		block.writeLong(this.position + index, value);
	}

	@Override
	public void writeInt(final int index, final int value) {
		this.checkIndex(index);
		final B block = this.getBlock();
		block.writeInt(this.position + index, value);
	}

	@Override
	public void copyTo(final double[] dst) {
		// The checked range is [0, dst.length) of this view, so the array's length, not the
		// view's, sets the span and must fit inside the view; the copy starts at the view's offset
		// in the block.
		this.checkIndex(0, dst.length);
		final B block = this.getBlock();
		block.transfer(this.position, dst);
	}

	@Override
	public void copyTo(final float[] dst) {
		this.checkIndex(0, dst.length);
		final B block = this.getBlock();
		block.transfer(this.position, dst);
	}

	@Override
	public void copyTo(final long[] dst) {
		this.checkIndex(0, dst.length);
		final B block = this.getBlock();
		block.transfer(this.position, dst);
	}

	@Override
	public void copyTo(final int[] dst) {
		this.checkIndex(0, dst.length);
		final B block = this.getBlock();
		block.transfer(this.position, dst);
	}

	@Override
	public void copyFrom(final double[] src) {
		// As in copyTo, the source array's length is checked as a range from 0 of this view before
		// the block is written from the view's offset.
		this.checkIndex(0, src.length);
		final B block = this.getBlock();
		block.write(this.position, src);
	}

	@Override
	public void copyFrom(final float[] src) {
		this.checkIndex(0, src.length);
		final B block = this.getBlock();
		block.write(this.position, src);
	}

	@Override
	public void copyFrom(final long[] src) {
		this.checkIndex(0, src.length);
		final B block = this.getBlock();
		block.write(this.position, src);
	}

	@Override
	public void copyFrom(final int[] src) {
		this.checkIndex(0, src.length);
		final B block = this.getBlock();
		block.write(this.position, src);
	}

	@Override
	public void fillDouble(final double v) {
		// Fill, scale, divide and translate cover the whole view and take no index, so they run
		// without a bounds check and pass the offset and length for the block to process.
		final B block = this.getBlock();
		block.fillDouble(this.position, this.length, v);
	}

	@Override
	public void fillFloat(final float v) {
		final B block = this.getBlock();
		block.fillFloat(this.position, this.length, v);
	}

	@Override
	public void fillLong(final long v) {
		final B block = this.getBlock();
		block.fillLong(this.position, this.length, v);
	}

	@Override
	public void fillInt(final int v) {
		final B block = this.getBlock();
		block.fillInt(this.position, this.length, v);
	}

	@Override
	public void scale(final double v) {
		final B block = this.getBlock();
		block.scale(this.position, this.length, v);
	}

	@Override
	public void scale(final float v) {
		final B block = this.getBlock();
		block.scale(this.position, this.length, v);
	}

	@Override
	public void scale(final long v) {
		final B block = this.getBlock();
		block.scale(this.position, this.length, v);
	}

	@Override
	public void scale(final int v) {
		final B block = this.getBlock();
		block.scale(this.position, this.length, v);
	}

	@Override
	public void divide(final long v) {
		final B block = this.getBlock();
		block.divide(this.position, this.length, v);
	}

	@Override
	public void divide(final int v) {
		final B block = this.getBlock();
		block.divide(this.position, this.length, v);
	}

	@Override
	public void translate(final double v) {
		final B block = this.getBlock();
		block.translate(this.position, this.length, v);
	}

	@Override
	public void translate(final float v) {
		final B block = this.getBlock();
		block.translate(this.position, this.length, v);
	}

	@Override
	public void translate(final long v) {
		final B block = this.getBlock();
		block.translate(this.position, this.length, v);
	}

	@Override
	public void translate(final int v) {
		final B block = this.getBlock();
		block.translate(this.position, this.length, v);
	}

	@Override
	public IPrimitiveIterator topK(final int k) {
		// A request for zero values returns an empty vector of the same component type, cast to
		// the iterator type, without touching the block.
		if (k == 0) {
			return (IPrimitiveIterator) EmptyVector.emptyVector(this.getComponentType());
		}
		// Checking index k - 1 ties k to the view length: with length 5, k = 5 checks index 4 and
		// passes, while k = 6 checks index 5 and is rejected.
		this.checkIndex(k - 1);
		final B block = this.getBlock();
		return block.topK(this.position, this.length, k);
	}

	@Override
	public IPrimitiveIterator bottomK(final int k) {
		if (k == 0) {
			return (IPrimitiveIterator) EmptyVector.emptyVector(this.getComponentType());
		}
		this.checkIndex(k - 1);
		final B block = this.getBlock();
		return block.bottomK(this.position, this.length, k);
	}

	@Override
	public int[] topKIndices(final int k) {
		if (k == 0) {
			// Zero requested indices give an empty array and skip both the bounds check and the
			// block.
			return new int[0];
		}
		this.checkIndex(k - 1);
		final B block = this.getBlock();
		return block.topKIndices(this.position, this.length, k);
	}

	@Override
	public int[] bottomKIndices(final int k) {
		if (k == 0) {
			return new int[0];
		}
		this.checkIndex(k - 1);
		final B block = this.getBlock();
		return block.bottomKIndices(this.position, this.length, k);
	}

	@Override
	public IRandomAccessVector subVector(final int start, final int length) {
		// Fencing is flagged before the empty case, so it is raised even when no block is used.
		ActiveCollector.needsFencing(true);

		// An empty request returns before the bounds check, so any start is accepted when length
		// is 0.
		if (length == 0) {
			return EmptyVector.emptyVector(this.getComponentType());
		}
		this.checkIndex(start, length);
		final B block = this.getBlock();
		// The new view's offset is relative to the block, not to this view: a view at 10 asked for
		// start 4 yields a view beginning at block slot 14.
		return this.createVector(block, this.position + start, length);
	}

	@Override
	public IRandomAccessVector toRandomAccessVector() {
		// The view already offers random access, so it returns itself rather than a copy.
		return this;
	}

	@Override
	public int hashCode() {
		final B block = this.getBlock();
		// The hash is computed by the block over this view's values, so two views with equal
		// contents in the same kind of block can hash alike.
		return block.hashCode(this.position, this.length);
	}

	/** Creates a vector from this one by redirecting to the {@link #block} given. */
	protected abstract AFixedBlockVector<B> createVector(B block, int position, int length);

	@Override
	public double sumDouble() {
		final B block = this.getBlock();
		double sum = 0;
		// Each value is read one by one at offset + i and accumulated in double.
		for (int i = 0; i < this.length; i++) {
			sum += block.readDouble(this.position + i);
		}
		return sum;
	}

	@Override
	public float sumFloat() {
		final B block = this.getBlock();
		float sum = 0;
		// The sum accumulates in float, so rounding builds up with length.
		for (int i = 0; i < this.length; i++) {
			sum += block.readFloat(this.position + i);
		}
		return sum;
	}

	@Override
	public long sumLong() {
		final B block = this.getBlock();
		long sum = 0;
		for (int i = 0; i < this.length; i++) {
			// Java long addition wraps on overflow without error.
			sum += block.readLong(this.position + i);
		}
		return sum;
	}

	@Override
	public int sumInt() {
		final B block = this.getBlock();
		int sum = 0;
		for (int i = 0; i < this.length; i++) {
			// The int total wraps past Integer.MAX_VALUE, as Java int addition does.
			sum += block.readInt(this.position + i);
		}
		return sum;
	}

	@Override
	public double variance() {
		final B block = this.getBlock();
		final double average = this.average();
		// Computes the mean of the squares minus the squared mean: for 1, 2, 3 the sum of squares
		// is 14, and 14 / 3 ≈ 4.667 minus 2 × 2 gives ≈ 0.667.
		return this.squaredEuclideanDistance(block, this.position) / this.length - (average * average);
	}

	/**
	 * Returns the sum of the squares of the values in the vector.
	 *
	 * @param block    the block containing the data
	 * @param position the position of the first element of the vector in the block
	 */
	protected abstract double squaredEuclideanDistance(B block, int position);

	@Override
	public double quantileDouble(final double r) {
		// The block selects the quantile for rank r within the view's range.
		final B block = this.getBlock();
		return block.quantileDouble(this.position, this.length, r);
	}

	@Override
	public float quantileFloat(final double r) {
		final B block = this.getBlock();
		return block.quantileFloat(this.position, this.length, r);
	}

	@Override
	public long quantileLong(final double r) {
		final B block = this.getBlock();
		return block.quantileLong(this.position, this.length, r);
	}

	@Override
	public int quantileInt(final double r) {
		final B block = this.getBlock();
		return block.quantileInt(this.position, this.length, r);
	}

	@Override
	public int quantileIndex(final double r) {
		final B block = this.getBlock();
		return block.quantileIndex(this.position, this.length, r);
	}

	@Override
	public AMemoryStatistic getMemoryStatistic(final IInternalMemoryMonitored.IMemoryCollector blockIdsCollector) {

		// The footprint attribute is derived from the component type and the view's length alone,
		// so it is reported whether or not the block is visited.
		final AMemoryStatisticBuilder<DefaultMemoryStatistic> builder = new DefaultMemoryStatistic.Builder()
				.withCreatorClasses(this.getClass())
				.withAttribute("vectorOffHeapFootPrint",
						AMemoryStatistic.arrayDirectFootPrint(this.getComponentType(), this.length));

		// The block's own statistics are attached as a child only when the collector agrees to
		// visit that block id; otherwise only this view's figures are returned.
		if (blockIdsCollector.canVisit(this.block.getId())) {
			return builder
					.withChild(
							AMemoryStatistic.checkType(this.block.getMemoryStatistic(blockIdsCollector)))
					.build();
		} else {
			return builder.build();
		}
	}

	/**
	 * This is used for Java Serialization. It allows to replace this object before
	 * being serialized.
	 *
	 * @return the object to be serialized
	 * @throws ObjectStreamException if the replacability went wrong
	 */
	protected Object writeReplace() throws ObjectStreamException {
		// The serialized object is an on-heap copy of the values, so neither the block nor the
		// transient fence is written to the stream.
		return this.cloneOnHeap();
	}
}
