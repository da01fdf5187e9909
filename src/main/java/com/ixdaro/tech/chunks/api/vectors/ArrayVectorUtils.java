/*
 * Wraps primitive and object arrays in heap vectors, turns any vector into a transient one,
 * copying only when needed, and iterates a random-access vector. The iterator reads each component
 * through the vector's typed reads and can hand back the unread tail as a transient vector.
 */
package com.ixdaro.tech.chunks.api.vectors;

import com.ixdaro.tech.chunks.api.vectors.util.IPrimitiveIterator;
import com.ixdaro.tech.chunks.private_.vectors.array.ArrayDoubleVector;
import com.ixdaro.tech.chunks.private_.vectors.array.ArrayFloatVector;
import com.ixdaro.tech.chunks.private_.vectors.array.ArrayIntegerVector;
import com.ixdaro.tech.chunks.private_.vectors.array.ArrayLongVector;
import com.ixdaro.tech.chunks.private_.vectors.array.ArrayObjectVector;

import java.util.NoSuchElementException;

/** Creates on-heap vectors over Java arrays (the arrays are not copied). */
public final class ArrayVectorUtils {

	private ArrayVectorUtils() {}

	public static ITransientVector intVector(final int[] values) {
		return new ArrayIntegerVector(values);
	}

	public static ITransientVector longVector(final long[] values) {
		return new ArrayLongVector(values);
	}

	public static ITransientVector floatVector(final float[] values) {
		return new ArrayFloatVector(values);
	}

	public static ITransientVector doubleVector(final double[] values) {
		return new ArrayDoubleVector(values);
	}

	public static ITransientVector objectVector(final Object[] values) {
		return new ArrayObjectVector(values);
	}

	/** The vector itself when it is transient, else a transient heap copy of it. */
	public static ITransientVector toTransient(final IVector vector) {
		// A transient vector comes back as the same object, so in-place changes such as
		// sortInPlace affect the caller's vector.
		if (vector instanceof ITransientVector transientVector) {
			return transientVector;
		}
		// Otherwise the heap copy is cast, which throws ClassCastException if cloneOnHeap does not
		// return a transient vector.
		return (ITransientVector) vector.cloneOnHeap();
	}

	/** Iterates over the components of a vector, in order. */
	public static IPrimitiveIterator iterator(final IRandomAccessVector vector) {
		return new VectorIterator(vector);
	}

	/** Iterator over a transient vector. */
	private static final class VectorIterator implements IPrimitiveIterator {

		private final IRandomAccessVector vector;

		/**
		 * Index of the next component to return; it starts at 0 and only grows.
		 */
		private int next = 0;

		private VectorIterator(final IRandomAccessVector vector) {
			this.vector = vector;
		}

		@Override
		public boolean hasNext() {
			return this.next < this.vector.size();
		}

		/**
		 * Returns the current index, then moves past it; at the end it throws
		 * NoSuchElementException and leaves next unchanged.
		 */
		private int advance() {
			if (!hasNext()) {
				throw new NoSuchElementException();
			}
			return this.next++;
		}

		@Override
		public double nextDouble() {
			return this.vector.readDouble(advance());
		}

		@Override
		public float nextFloat() {
			return this.vector.readFloat(advance());
		}

		@Override
		public long nextLong() {
			return this.vector.readLong(advance());
		}

		@Override
		public int nextInt() {
			return this.vector.readInt(advance());
		}

		@Override
		public ITransientVector getUnderlyingArray() {
			// The unread tail: for a size-10 vector after 3 reads, this is subVector(3, 7).
			return toTransient(this.vector.subVector(this.next, this.vector.size() - this.next));
		}
	}
}
