/*
 * Constant vector of long values: it stores one long and a length, and answers every read, sum,
 * copy, quantile and average from that single value. At class load it takes a binding id and
 * registers the shared SameValueVectorBinding for this class. topK returns an iterator that yields
 * the value a fixed number of times.
 */
package com.ixdaro.tech.chunks.private_.vectors;

import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.chunks.api.vectors.ArrayVectorUtils;
import com.ixdaro.tech.chunks.api.vectors.ITransientVector;
import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.api.vectors.util.IPrimitiveIterator;
import com.ixdaro.tech.chunks.internal.vectors.binding.impl.VectorBindings;
import com.ixdaro.tech.chunks.private_.contributions.VectorBindingUtils;

import java.util.Arrays;
import java.util.NoSuchElementException;

public final class SameLongValueVector extends SameValueVector {

	private static final long serialVersionUID = 60100L;

	/**
	 * Assigned once at class initialization and returned by getBindingId.
	 */
	private static final int BINDING_ID = VectorBindings.addVectorClass(SameLongValueVector.class);

	static {
		VectorBindingUtils.addUnidirectionalBindings(SameLongValueVector.class,
				SameValueVectorBinding.BINDING_INSTANCE);
	}

	private final long value;

	public SameLongValueVector(final int size, final long value) {
		super(size, Types.TYPE_LONG);
		this.value = value;
	}

	@Override
	public int getBindingId() {
		return BINDING_ID;
	}

	@Override
	public ITransientVector subVector(int start, int length) {
		checkIndex(start, length);
		// checkIndex validates the range against this vector first; the start offset is then
		// irrelevant because every position holds the same value.
		return new SameLongValueVector(length, value);
	}

	@Override
	public int hashCode() {
		// Folds Long.hashCode(value) once per slot in list-hash style, e.g. size 2 gives 31 * (31
		// + h) + h; an empty vector hashes to 1.
		int result = 1;
		for (int i = 0; i < size; i++) {
			result = 31 * result + Long.hashCode(value);
		}
		return result;
	}

	@Override
	public Object read(int index) {
		// Boxes the long from readLong; like the typed reads here, the index is not consulted.
		return readLong(index);
	}

	@Override
	public double readDouble(int index) {
		return value;
	}

	@Override
	public float readFloat(int index) {
		return value;
	}

	@Override
	public long readLong(int index) {
		return value;
	}

	@Override
	public double sumDouble() {
		return sumLong();
	}

	@Override
	public float sumFloat() {
		return sumLong();
	}

	@Override
	public long sumLong() {
		// Plain long multiplication, e.g. size 3 with value 4 gives 12; sumDouble and sumFloat
		// widen this same long result.
		return value * size;
	}

	@Override
	public void copyTo(double[] dst) {
		// Fills only the first size slots, so dst must hold at least size elements or Arrays.fill
		// throws.
		Arrays.fill(dst, 0, size, value);
	}

	@Override
	public void copyTo(float[] dst) {
		Arrays.fill(dst, 0, size, value);
	}

	@Override
	public void copyTo(long[] dst) {
		Arrays.fill(dst, 0, size, value);
	}

	@Override
	public IPrimitiveIterator topK(int k) {
		checkIndex(0, k);
		// checkIndex rejects a k larger than this vector; the iterator then yields the value
		// exactly k times.
		return new SameLongValuePrimitiveIterator(k, value);
	}

	@Override
	public IVector cloneOnHeap() {
		// Materializes the constant into a real long array of the same length.
		final long[] values = new long[size];
		Arrays.fill(values, value);
		return ArrayVectorUtils.longVector(values);
	}

	@Override
	public double average() {
		return value;
	}

	@Override
	public double quantileDouble(double r) {
		return this.value;
	}

	@Override
	public float quantileFloat(double r) {
		return this.value;
	}

	@Override
	public long quantileLong(double r) {
		return this.value;
	}

	private static class SameLongValuePrimitiveIterator extends ASameValuePrimitiveIterator {
		private final long value;

		private SameLongValuePrimitiveIterator(int size, long value) {
			super(size, Types.TYPE_LONG);
			this.value = value;
		}

		@Override
		public long nextLong() {
			if (hasNext()) {
				// Decrementing the shared remaining count is what makes hasNext turn false after
				// the last element.
				size--;
				return this.value;
			}
			throw new NoSuchElementException("Cannot access next long in the vector");
		}

		@Override
		public ITransientVector getUnderlyingArray() {
			// Rebuilds a constant vector holding only the elements not yet consumed.
			return new SameLongValueVector(this.size, value);
		}
	}
}
