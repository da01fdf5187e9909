/*
 * Defines storage shared by block vectors, read and written one position at a time through typed
 * accessors, with default range operations built on top. Each default loops over [position,
 * position + length) or over an array's length and calls the single-position readX and writeX, so
 * an implementation need only supply those. Order statistics, quantiles and range hash codes
 * instead copy the range into a heap vector with copyRange and delegate to it. No default checks
 * bounds itself, so out-of-range positions are handled only by the accessors they reach.
 */
package com.ixdaro.tech.chunks.internal.vectors.block;

import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.chunks.api.vectors.ArrayVectorUtils;
import com.ixdaro.tech.chunks.api.vectors.ITransientVector;
import com.ixdaro.tech.chunks.api.vectors.util.IPrimitiveIterator;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;

/**
 * A block of components shared by several block vectors; each vector sees a range
 * [position, position + length) of it. The range operations are derived from the single-position
 * reads and writes.
 */
public interface IBlock {

	/** Id of the block. */
	int getId();

	/** {@link Types} code of the components. */
	int getComponentType();

	/** Binding id of the vectors over this block. */
	int getBlockBindingId();

	/**
	 * Boxed read at an absolute block position; the typed reads and writes below work on
	 * primitives instead.
	 */
	Object read(int position);

	int readInt(int position);

	long readLong(int position);

	float readFloat(int position);

	double readDouble(int position);

	void write(int position, Object value);

	void writeInt(int position, int value);

	void writeLong(int position, long value);

	void writeFloat(int position, float value);

	void writeDouble(int position, double value);

	AMemoryStatistic getMemoryStatistic(IInternalMemoryMonitored.IMemoryCollector collector);

	/**
	 * Fills all of dst by reading dst.length consecutive positions from position; e.g. position 8
	 * with a 3-element dst reads positions 8, 9 and 10, and an empty dst reads nothing.
	 */
	default void transfer(final int position, final double[] dst) {
		for (int i = 0; i < dst.length; i++) {
			dst[i] = readDouble(position + i);
		}
	}

	default void transfer(final int position, final float[] dst) {
		for (int i = 0; i < dst.length; i++) {
			dst[i] = readFloat(position + i);
		}
	}

	default void transfer(final int position, final long[] dst) {
		for (int i = 0; i < dst.length; i++) {
			dst[i] = readLong(position + i);
		}
	}

	default void transfer(final int position, final int[] dst) {
		for (int i = 0; i < dst.length; i++) {
			dst[i] = readInt(position + i);
		}
	}

	/**
	 * Mirror of transfer: writes src[i] to position + i for every element, so the whole array
	 * lands in the block starting at position.
	 */
	default void write(final int position, final double[] src) {
		for (int i = 0; i < src.length; i++) {
			writeDouble(position + i, src[i]);
		}
	}

	default void write(final int position, final float[] src) {
		for (int i = 0; i < src.length; i++) {
			writeFloat(position + i, src[i]);
		}
	}

	default void write(final int position, final long[] src) {
		for (int i = 0; i < src.length; i++) {
			writeLong(position + i, src[i]);
		}
	}

	default void write(final int position, final int[] src) {
		for (int i = 0; i < src.length; i++) {
			writeInt(position + i, src[i]);
		}
	}

	/**
	 * Writes v to each position in [position, position + length); a length of zero or less writes
	 * nothing because the loop condition fails at once.
	 */
	default void fillDouble(final int position, final int length, final double v) {
		for (int i = position; i < position + length; i++) {
			writeDouble(i, v);
		}
	}

	default void fillFloat(final int position, final int length, final float v) {
		for (int i = position; i < position + length; i++) {
			writeFloat(i, v);
		}
	}

	default void fillLong(final int position, final int length, final long v) {
		for (int i = position; i < position + length; i++) {
			writeLong(i, v);
		}
	}

	default void fillInt(final int position, final int length, final int v) {
		for (int i = position; i < position + length; i++) {
			writeInt(i, v);
		}
	}

	/**
	 * Multiplies each component of the range in place, with one read and one write per position.
	 */
	default void scale(final int position, final int length, final double v) {
		for (int i = position; i < position + length; i++) {
			writeDouble(i, readDouble(i) * v);
		}
	}

	default void scale(final int position, final int length, final float v) {
		for (int i = position; i < position + length; i++) {
			writeFloat(i, readFloat(i) * v);
		}
	}

	/**
	 * Long and int products wrap on overflow as Java arithmetic does; e.g. an int component of
	 * 2^30 scaled by 4 becomes 0.
	 */
	default void scale(final int position, final int length, final long v) {
		for (int i = position; i < position + length; i++) {
			writeLong(i, readLong(i) * v);
		}
	}

	default void scale(final int position, final int length, final int v) {
		for (int i = position; i < position + length; i++) {
			writeInt(i, readInt(i) * v);
		}
	}

	/**
	 * Integer division truncates toward zero, so -7 divided by 2 gives -3; a zero divisor throws
	 * ArithmeticException at the first position of a non-empty range, before anything is written.
	 */
	default void divide(final int position, final int length, final long v) {
		for (int i = position; i < position + length; i++) {
			writeLong(i, readLong(i) / v);
		}
	}

	default void divide(final int position, final int length, final int v) {
		for (int i = position; i < position + length; i++) {
			writeInt(i, readInt(i) / v);
		}
	}

	/**
	 * Adds v to each component of the range in place; as with scale, the long and int variants
	 * wrap on overflow.
	 */
	default void translate(final int position, final int length, final double v) {
		for (int i = position; i < position + length; i++) {
			writeDouble(i, readDouble(i) + v);
		}
	}

	default void translate(final int position, final int length, final float v) {
		for (int i = position; i < position + length; i++) {
			writeFloat(i, readFloat(i) + v);
		}
	}

	default void translate(final int position, final int length, final long v) {
		for (int i = position; i < position + length; i++) {
			writeLong(i, readLong(i) + v);
		}
	}

	default void translate(final int position, final int length, final int v) {
		for (int i = position; i < position + length; i++) {
			writeInt(i, readInt(i) + v);
		}
	}

	/** A heap copy of the range [position, position + length). */
	default ITransientVector copyRange(final int position, final int length) {
		// Chooses the heap array type from the content type of the component type; any content
		// type other than int, long or float falls to the double branch and is copied as doubles.
		return switch (Types.getContentType(getComponentType())) {
		case Types.CONTENT_INT -> {
			// The array is sized by length and filled through transfer, which reads exactly
			// a.length positions starting at position.
			final int[] a = new int[length];
			transfer(position, a);
			yield ArrayVectorUtils.intVector(a);
		}
		case Types.CONTENT_LONG -> {
			final long[] a = new long[length];
			transfer(position, a);
			yield ArrayVectorUtils.longVector(a);
		}
		case Types.CONTENT_FLOAT -> {
			final float[] a = new float[length];
			transfer(position, a);
			yield ArrayVectorUtils.floatVector(a);
		}
		default -> {
			final double[] a = new double[length];
			transfer(position, a);
			yield ArrayVectorUtils.doubleVector(a);
		}
		};
	}

	/**
	 * Works on a heap copy, so the block itself is never reordered; each call allocates and fills
	 * length components.
	 */
	default IPrimitiveIterator topK(final int position, final int length, final int k) {
		return copyRange(position, length).topK(k);
	}

	default IPrimitiveIterator bottomK(final int position, final int length, final int k) {
		return copyRange(position, length).bottomK(k);
	}

	default int[] topKIndices(final int position, final int length, final int k) {
		return copyRange(position, length).topKIndices(k);
	}

	default int[] bottomKIndices(final int position, final int length, final int k) {
		return copyRange(position, length).bottomKIndices(k);
	}

	/**
	 * The quantile is computed by the heap vector over the copied range only, not over the whole
	 * block.
	 */
	default double quantileDouble(final int position, final int length, final double r) {
		return copyRange(position, length).quantileDouble(r);
	}

	default float quantileFloat(final int position, final int length, final double r) {
		return copyRange(position, length).quantileFloat(r);
	}

	default long quantileLong(final int position, final int length, final double r) {
		return copyRange(position, length).quantileLong(r);
	}

	default int quantileInt(final int position, final int length, final double r) {
		return copyRange(position, length).quantileInt(r);
	}

	default int quantileIndex(final int position, final int length, final double r) {
		return copyRange(position, length).quantileIndex(r);
	}

	/** Hash code of the range [position, position + length). */
	default int hashCode(final int position, final int length) {
		// Hashes the heap vector built from the range's values, so the block position plays no
		// part beyond choosing which values are copied.
		return copyRange(position, length).hashCode();
	}
}
