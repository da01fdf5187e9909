/*
 * Represents a constant double vector without storing components: every read returns the one value
 * after an index check, and sums, averages and copies are derived from value and size. Loading the
 * class registers it in VectorBindings and installs SameValueVectorBinding for whenever such a
 * vector is the right operand and no binding exists for the exact class pair. A nested iterator
 * hands out the value a fixed number of times for topK.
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

/** A vector whose components all equal one {@code double} value. */
public final class SameDoubleValueVector extends SameValueVector {

	private static final long serialVersionUID = 60100L;

	/**
	 * Static initialisers run in source order, so this id exists before the static block registers
	 * the binding; that second addVectorClass call returns the same id.
	 */
	private static final int BINDING_ID = VectorBindings.addVectorClass(SameDoubleValueVector.class);

	static {
		VectorBindingUtils.addUnidirectionalBindings(SameDoubleValueVector.class,
				SameValueVectorBinding.BINDING_INSTANCE);
	}

	private final double value;

	public SameDoubleValueVector(final int size, final double value) {
		super(size, Types.TYPE_DOUBLE);
		this.value = value;
	}

	@Override
	public int getBindingId() {
		return BINDING_ID;
	}

	@Override
	public ITransientVector subVector(final int start, final int length) {
		checkIndex(start, length);
		// There is no storage to share, so a sub-vector is just a new constant vector of the
		// requested length.
		return new SameDoubleValueVector(length, this.value);
	}

	@Override
	public Object read(final int index) {
		checkIndex(index);
		return this.value;
	}

	@Override
	public double readDouble(final int index) {
		checkIndex(index);
		return this.value;
	}

	@Override
	public double sumDouble() {
		// size is promoted to double, so e.g. value 2.5 over 4 components gives 10.0.
		return this.value * size;
	}

	@Override
	public IPrimitiveIterator topK(final int k) {
		checkIndex(0, k);
		// Every component equals value, so the top k are k copies of it.
		return new SameDoubleValuePrimitiveIterator(k, this.value);
	}

	@Override
	public IVector cloneOnHeap() {
		final double[] values = new double[size];
		Arrays.fill(values, this.value);
		return ArrayVectorUtils.doubleVector(values);
	}

	@Override
	public double average() {
		return this.value;
	}

	@Override
	public int hashCode() {
		// Follows the Arrays.hashCode formula over size copies of value, one multiply-add per
		// component, so an empty vector hashes to 1.
		int result = 1;
		for (int i = 0; i < size; i++) {
			result = 31 * result + Double.hashCode(this.value);
		}
		return result;
	}

	private static class SameDoubleValuePrimitiveIterator extends ASameValuePrimitiveIterator {

		private final double value;

		private SameDoubleValuePrimitiveIterator(final int size, final double value) {
			super(size, Types.TYPE_DOUBLE);
			this.value = value;
		}

		@Override
		public double nextDouble() {
			if (hasNext()) {
				// Each call consumes one of the remaining count, so getUnderlyingArray later
				// reflects only what is left.
				size--;
				return this.value;
			}
			throw new NoSuchElementException("Cannot access next double in the vector");
		}

		@Override
		public ITransientVector getUnderlyingArray() {
			return new SameDoubleValueVector(this.size, this.value);
		}
	}
}
