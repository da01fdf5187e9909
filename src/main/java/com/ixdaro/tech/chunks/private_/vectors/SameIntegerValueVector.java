/*
 * Represents a constant int vector without storing components: every read returns the one value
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

/** A vector whose components all equal one {@code int} value. */
public final class SameIntegerValueVector extends SameValueVector {

	private static final long serialVersionUID = 60100L;

	/**
	 * Static initialisers run in source order, so this id exists before the static block registers
	 * the binding; that second addVectorClass call returns the same id.
	 */
	private static final int BINDING_ID = VectorBindings.addVectorClass(SameIntegerValueVector.class);

	static {
		VectorBindingUtils.addUnidirectionalBindings(SameIntegerValueVector.class,
				SameValueVectorBinding.BINDING_INSTANCE);
	}

	private final int value;

	public SameIntegerValueVector(final int size, final int value) {
		super(size, Types.TYPE_INT);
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
		return new SameIntegerValueVector(length, this.value);
	}

	@Override
	public Object read(final int index) {
		checkIndex(index);
		return this.value;
	}

	@Override
	public int readInt(final int index) {
		checkIndex(index);
		return this.value;
	}

	@Override
	public double sumDouble() {
		// Casting first avoids int overflow: value 2^30 over 4 components gives 4294967296.0
		// rather than a wrapped int product.
		return (double) this.value * size;
	}

	@Override
	public IPrimitiveIterator topK(final int k) {
		// Every component equals value, so the top k are k copies of it.
		checkIndex(0, k);
		return new SameIntegerValuePrimitiveIterator(k, this.value);
	}

	@Override
	public IVector cloneOnHeap() {
		final int[] values = new int[size];
		Arrays.fill(values, this.value);
		return ArrayVectorUtils.intVector(values);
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
			result = 31 * result + Integer.hashCode(this.value);
		}
		return result;
	}

	private static class SameIntegerValuePrimitiveIterator extends ASameValuePrimitiveIterator {

		private final int value;

		private SameIntegerValuePrimitiveIterator(final int size, final int value) {
			super(size, Types.TYPE_INT);
			this.value = value;
		}

		@Override
		public int nextInt() {
			if (hasNext()) {
				// Each call consumes one of the remaining count, so getUnderlyingArray later
				// reflects only what is left.
				size--;
				return this.value;
			}
			throw new NoSuchElementException("Cannot access next int in the vector");
		}

		@Override
		public ITransientVector getUnderlyingArray() {
			return new SameIntegerValueVector(this.size, this.value);
		}
	}
}
