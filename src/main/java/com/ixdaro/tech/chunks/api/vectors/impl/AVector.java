/*
 * Builds the full vector API on a few methods a subclass supplies: size, the component type, and
 * the read and write of the native content type. Each typed read or write switches on the content
 * type and forwards to the native accessor through a Java cast, so for numeric content a
 * mismatched accessor converts instead of failing. Bulk copies, sums, fills, scaling and
 * statistics loop over these accessors. Sorting, top/bottom-k and quantiles work on a heap copy or
 * on an index permutation. copyFrom(IVector) and the plus/minus family go to the binding that
 * VectorBindings selects for the pair of vectors.
 */
package com.ixdaro.tech.chunks.api.vectors.impl;

import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.chunks.api.vectors.ArrayVectorUtils;
import com.ixdaro.tech.chunks.api.vectors.IRandomAccessVector;
import com.ixdaro.tech.chunks.api.vectors.ITransientVector;
import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.api.vectors.util.IPrimitiveIterator;
import com.ixdaro.tech.chunks.internal.vectors.binding.impl.VectorBindings;

import java.util.Arrays;
import java.util.Comparator;
import java.util.stream.IntStream;

/**
 * Base of the vectors. Typed reads and writes convert from and to the native type of the
 * components (given by the component type): a subclass implements at least the read and write of
 * its native type; every other operation is derived from those.
 */
public abstract class AVector implements IVector {

	private static final long serialVersionUID = 1L;

	/** Content type of the components. */
	protected int contentType() {
		// This is recomputed from getComponentType() on each call, so every typed accessor does
		// one Types lookup per component before its switch.
		return Types.getContentType(getComponentType());
	}

	/** Checks that {@code index} is a valid component index. */
	public void checkIndex(final int index) {
		// Rejects negative indices and any index at or past size(); with a size of 0 every index
		// fails.
		if (index < 0 || index >= size()) {
			throw new IndexOutOfBoundsException("Index " + index + " out of bounds for a vector of size " + size());
		}
	}

	/** Checks that the range [start, start + length) lies within this vector. */
	public void checkIndex(final int start, final int length) {
		// The range is half-open: with size 4, (4, 0) and (0, 4) pass, while (3, 2) fails because
		// 5 > 4.
		if (start < 0 || length < 0 || start + length > size()) {
			throw new IndexOutOfBoundsException(
					"Range [" + start + ", " + (start + length) + ") out of bounds for a vector of size " + size());
		}
	}

	@Override
	public Object read(final int index) {
		// The native value is boxed, so an int component comes back as an Integer. Any other
		// content type, boolean and object types included, must override read or it throws here.
		return switch (contentType()) {
		case Types.CONTENT_INT -> readInt(index);
		case Types.CONTENT_LONG -> readLong(index);
		case Types.CONTENT_FLOAT -> readFloat(index);
		case Types.CONTENT_DOUBLE -> readDouble(index);
		default -> throw new UnsupportedOperationException("No native read for " + Types.getTypeString(getComponentType()));
		};
	}

	@Override
	public int readInt(final int index) {
		// These are narrowing Java casts: a long component 4294967297 reads as 1 (its low 32
		// bits), and a double -2.7 reads as -2 (truncated toward zero).
		return switch (contentType()) {
		case Types.CONTENT_LONG -> (int) readLong(index);
		case Types.CONTENT_FLOAT -> (int) readFloat(index);
		case Types.CONTENT_DOUBLE -> (int) readDouble(index);
		// Int content also lands here. The call goes to read(), which for int content calls
		// readInt again, so an int-content subclass must override readInt or read, or the two
		// recurse until the stack overflows; the other typed reads follow the same pattern.
		default -> ((Number) read(index)).intValue();
		};
	}

	@Override
	public long readLong(final int index) {
		return switch (contentType()) {
		case Types.CONTENT_INT -> readInt(index);
		case Types.CONTENT_FLOAT -> (long) readFloat(index);
		case Types.CONTENT_DOUBLE -> (long) readDouble(index);
		default -> ((Number) read(index)).longValue();
		};
	}

	@Override
	public float readFloat(final int index) {
		return switch (contentType()) {
		case Types.CONTENT_INT -> readInt(index);
		case Types.CONTENT_LONG -> readLong(index);
		case Types.CONTENT_DOUBLE -> (float) readDouble(index);
		default -> ((Number) read(index)).floatValue();
		};
	}

	@Override
	public double readDouble(final int index) {
		return switch (contentType()) {
		case Types.CONTENT_INT -> readInt(index);
		case Types.CONTENT_LONG -> readLong(index);
		case Types.CONTENT_FLOAT -> readFloat(index);
		default -> ((Number) read(index)).doubleValue();
		};
	}

	@Override
	public void write(final int index, final Object value) {
		// The value must be a Number, otherwise the cast throws ClassCastException. A null value
		// passes the cast and then fails with NullPointerException on the conversion call for
		// numeric content.
		final Number n = (Number) value;
		switch (contentType()) {
		case Types.CONTENT_INT -> writeInt(index, n.intValue());
		case Types.CONTENT_LONG -> writeLong(index, n.longValue());
		case Types.CONTENT_FLOAT -> writeFloat(index, n.floatValue());
		case Types.CONTENT_DOUBLE -> writeDouble(index, n.doubleValue());
		default -> throw new UnsupportedOperationException("No native write for " + Types.getTypeString(getComponentType()));
		}
	}

	@Override
	public void writeInt(final int index, final int value) {
		switch (contentType()) {
		case Types.CONTENT_LONG -> writeLong(index, value);
		case Types.CONTENT_FLOAT -> writeFloat(index, value);
		case Types.CONTENT_DOUBLE -> writeDouble(index, value);
		// Int content and any non-numeric content go to write(). For int content, write() calls
		// writeInt back, so a subclass must override the write of its native type to break the
		// cycle.
		default -> write(index, value);
		}
	}

	@Override
	public void writeLong(final int index, final long value) {
		switch (contentType()) {
		case Types.CONTENT_INT -> writeInt(index, (int) value);
		case Types.CONTENT_FLOAT -> writeFloat(index, value);
		case Types.CONTENT_DOUBLE -> writeDouble(index, value);
		default -> write(index, value);
		}
	}

	@Override
	public void writeFloat(final int index, final float value) {
		switch (contentType()) {
		// Converting float to int or long truncates toward zero and saturates: 3.9f is stored as
		// 3, and 1e20f as Integer.MAX_VALUE.
		case Types.CONTENT_INT -> writeInt(index, (int) value);
		case Types.CONTENT_LONG -> writeLong(index, (long) value);
		case Types.CONTENT_DOUBLE -> writeDouble(index, value);
		default -> write(index, value);
		}
	}

	@Override
	public void writeDouble(final int index, final double value) {
		switch (contentType()) {
		case Types.CONTENT_INT -> writeInt(index, (int) value);
		case Types.CONTENT_LONG -> writeLong(index, (long) value);
		case Types.CONTENT_FLOAT -> writeFloat(index, (float) value);
		default -> write(index, value);
		}
	}

	@Override
	public void addInt(final int index, final int addedValue) {
		// This is a read followed by a separate write, with no locking. Int arithmetic wraps, so
		// adding 1 to Integer.MAX_VALUE stores Integer.MIN_VALUE.
		writeInt(index, readInt(index) + addedValue);
	}

	@Override
	public void addLong(final int index, final long addedValue) {
		writeLong(index, readLong(index) + addedValue);
	}

	@Override
	public void addFloat(final int index, final float addedValue) {
		writeFloat(index, readFloat(index) + addedValue);
	}

	@Override
	public void addDouble(final int index, final double addedValue) {
		writeDouble(index, readDouble(index) + addedValue);
	}

	@Override
	public IRandomAccessVector toRandomAccessVector() {
		// No view is built: the call succeeds only for a vector that itself implements
		// IRandomAccessVector.
		if (this instanceof IRandomAccessVector) {
			return (IRandomAccessVector) this;
		}
		throw new UnsupportedOperationException(getClass().getSimpleName() + " has no random access view");
	}

	@Override
	public IVector cloneOnHeap() {
		// Numeric content is copied through the primitive toXArray methods into new arrays; other
		// content is boxed one component at a time through read().
		return switch (contentType()) {
		case Types.CONTENT_INT -> ArrayVectorUtils.intVector(toIntArray());
		case Types.CONTENT_LONG -> ArrayVectorUtils.longVector(toLongArray());
		case Types.CONTENT_FLOAT -> ArrayVectorUtils.floatVector(toFloatArray());
		case Types.CONTENT_DOUBLE -> ArrayVectorUtils.doubleVector(toDoubleArray());
		default -> {
			final Object[] values = new Object[size()];
			for (int i = 0; i < values.length; i++) {
				values[i] = read(i);
			}
			yield ArrayVectorUtils.objectVector(values);
		}
		};
	}

	@Override
	public void copyTo(final double[] dst) {
		// Copies min(dst.length, size()) components: a shorter array receives a prefix, and a
		// longer one keeps its extra slots unchanged.
		final int n = Math.min(dst.length, size());
		for (int i = 0; i < n; i++) {
			dst[i] = readDouble(i);
		}
	}

	@Override
	public void copyTo(final float[] dst) {
		final int n = Math.min(dst.length, size());
		for (int i = 0; i < n; i++) {
			dst[i] = readFloat(i);
		}
	}

	@Override
	public void copyTo(final long[] dst) {
		final int n = Math.min(dst.length, size());
		for (int i = 0; i < n; i++) {
			dst[i] = readLong(i);
		}
	}

	@Override
	public void copyTo(final int[] dst) {
		final int n = Math.min(dst.length, size());
		for (int i = 0; i < n; i++) {
			dst[i] = readInt(i);
		}
	}

	@Override
	public void copyFrom(final double[] src) {
		// Unlike copyTo, a source longer than this vector is rejected before any write; a shorter
		// one overwrites only the first src.length components.
		checkIndex(0, src.length);
		for (int i = 0; i < src.length; i++) {
			writeDouble(i, src[i]);
		}
	}

	@Override
	public void copyFrom(final float[] src) {
		checkIndex(0, src.length);
		for (int i = 0; i < src.length; i++) {
			writeFloat(i, src[i]);
		}
	}

	@Override
	public void copyFrom(final long[] src) {
		checkIndex(0, src.length);
		for (int i = 0; i < src.length; i++) {
			writeLong(i, src[i]);
		}
	}

	@Override
	public void copyFrom(final int[] src) {
		checkIndex(0, src.length);
		for (int i = 0; i < src.length; i++) {
			writeInt(i, src[i]);
		}
	}

	@Override
	public void copyFrom(final IVector src) {
		// Delegated to the binding VectorBindings picks for the pair (this, src); the plus and
		// minus methods below use the same dispatch.
		VectorBindings.getBinding(this, src).copyFrom(this, src);
	}

	@Override
	public double[] toDoubleArray() {
		final double[] a = new double[size()];
		copyTo(a);
		return a;
	}

	@Override
	public float[] toFloatArray() {
		final float[] a = new float[size()];
		copyTo(a);
		return a;
	}

	@Override
	public long[] toLongArray() {
		final long[] a = new long[size()];
		copyTo(a);
		return a;
	}

	@Override
	public int[] toIntArray() {
		final int[] a = new int[size()];
		copyTo(a);
		return a;
	}

	@Override
	public void plus(final IVector v) {
		VectorBindings.getBinding(this, v).plus(this, v);
	}

	@Override
	public void plusPositiveValues(final IVector v) {
		VectorBindings.getBinding(this, v).plusPositiveValues(this, v);
	}

	@Override
	public void plusNegativeValues(final IVector v) {
		VectorBindings.getBinding(this, v).plusNegativeValues(this, v);
	}

	@Override
	public void minus(final IVector v) {
		VectorBindings.getBinding(this, v).minus(this, v);
	}

	@Override
	public void minusPositiveValues(final IVector v) {
		VectorBindings.getBinding(this, v).minusPositiveValues(this, v);
	}

	@Override
	public void minusNegativeValues(final IVector v) {
		VectorBindings.getBinding(this, v).minusNegativeValues(this, v);
	}

	/** A transient copy of this vector, sorted ascending. */
	@Override
	public ITransientVector sort() {
		// Sorting works on the values copied out by cloneOnHeap, so this vector keeps its own
		// order.
		final ITransientVector copy = ArrayVectorUtils.toTransient(cloneOnHeap());
		copy.sortInPlace();
		return copy;
	}

	/** Indices of the components sorted by ascending value. */
	protected int[] sortedIndices() {
		// Int and long content compare exactly as longs. Other content compares through
		// readDouble, where Double.compare puts -0.0 before 0.0 and NaN after every number.
		final Comparator<Integer> byValue = switch (contentType()) {
		case Types.CONTENT_INT, Types.CONTENT_LONG -> Comparator.comparingLong(this::readLong);
		default -> Comparator.comparingDouble(this::readDouble);
		};
		// Indices are boxed and sorted with the stable stream sort, so equal values keep ascending
		// index order: values [5, 2, 9, 5] give [1, 0, 3, 2].
		return IntStream.range(0, size()).boxed().sorted(byValue).mapToInt(Integer::intValue).toArray();
	}

	@Override
	public IPrimitiveIterator topK(final int k) {
		final ITransientVector sorted = sort();
		// Reversing the ascending copy puts the largest value first, and subVector then keeps at
		// most k of them.
		sorted.reverse();
		return ArrayVectorUtils.iterator(sorted.subVector(0, Math.min(k, size())));
	}

	@Override
	public int[] topKIndices(final int k) {
		final int[] sorted = sortedIndices();
		final int n = Math.min(k, sorted.length);
		final int[] res = new int[n];
		for (int i = 0; i < n; i++) {
			// Reads the ascending permutation from its end: for [5, 2, 9, 5] and k = 2 this gives
			// [2, 3]. A negative k makes the array allocation throw NegativeArraySizeException.
			res[i] = sorted[sorted.length - 1 - i];
		}
		return res;
	}

	@Override
	public IPrimitiveIterator bottomK(final int k) {
		return ArrayVectorUtils.iterator(sort().subVector(0, Math.min(k, size())));
	}

	@Override
	public int[] bottomKIndices(final int k) {
		// Takes the first k indices of the ascending permutation: for [5, 2, 9, 5] and k = 2, the
		// result is [1, 0].
		return Arrays.copyOf(sortedIndices(), Math.min(k, size()));
	}

	/** Rank, in ascending order, of the component at quantile {@code r}. */
	protected int quantileRank(final double r) {
		if (r < 0 || r > 1) {
			throw new IllegalArgumentException("Quantile must be in [0, 1], was " + r);
		}
		// Uses the nearest-rank rule: with 4 components, r = 0.6 gives ceil(2.4) - 1 = 2, r = 0
		// gives -1 (clamped to 0), and r = 1 gives 3.
		final int rank = (int) Math.ceil(r * size()) - 1;
		// With no components the clamp yields 0, so the lookup in quantileIndex then throws
		// ArrayIndexOutOfBoundsException.
		return Math.max(0, Math.min(size() - 1, rank));
	}

	@Override
	public int quantileIndex(final double r) {
		// All indices are sorted again on every call, so each quantile costs a full sort.
		return sortedIndices()[quantileRank(r)];
	}

	@Override
	public double quantileDouble(final double r) {
		return readDouble(quantileIndex(r));
	}

	@Override
	public float quantileFloat(final double r) {
		return readFloat(quantileIndex(r));
	}

	@Override
	public long quantileLong(final double r) {
		return readLong(quantileIndex(r));
	}

	@Override
	public int quantileInt(final double r) {
		return readInt(quantileIndex(r));
	}

	@Override
	public double average() {
		// For an empty vector this divides 0.0 by 0 and returns NaN.
		return sumDouble() / size();
	}

	@Override
	public double variance() {
		final double average = average();
		double squares = 0;
		for (int i = 0; i < size(); i++) {
			final double v = readDouble(i);
			squares += v * v;
		}
		// Population variance, computed as the mean of squares minus the squared mean: [1, 2, 3]
		// gives 14/3 - 4, about 0.667. Each component is read twice, once here and once through
		// average().
		return squares / size() - average * average;
	}

	@Override
	public double sumDouble() {
		double sum = 0;
		for (int i = 0; i < size(); i++) {
			sum += readDouble(i);
		}
		return sum;
	}

	@Override
	public float sumFloat() {
		float sum = 0;
		for (int i = 0; i < size(); i++) {
			sum += readFloat(i);
		}
		return sum;
	}

	@Override
	public long sumLong() {
		long sum = 0;
		for (int i = 0; i < size(); i++) {
			sum += readLong(i);
		}
		return sum;
	}

	@Override
	public int sumInt() {
		int sum = 0;
		for (int i = 0; i < size(); i++) {
			// The sum accumulates in an int and wraps on overflow; sumLong wraps at 64 bits, and
			// sumFloat rounds at float precision.
			sum += readInt(i);
		}
		return sum;
	}

	/**
	 * Fill, scale, translate and divide write through the typed writers, so results convert to the
	 * content type: scale(0.5) on int content turns 3 into 1, because 1.5 is cast to int.
	 */
	public void fillDouble(final double v) {
		for (int i = 0; i < size(); i++) {
			writeDouble(i, v);
		}
	}

	public void fillFloat(final float v) {
		for (int i = 0; i < size(); i++) {
			writeFloat(i, v);
		}
	}

	public void fillLong(final long v) {
		for (int i = 0; i < size(); i++) {
			writeLong(i, v);
		}
	}

	public void fillInt(final int v) {
		for (int i = 0; i < size(); i++) {
			writeInt(i, v);
		}
	}

	public void scale(final double v) {
		for (int i = 0; i < size(); i++) {
			writeDouble(i, readDouble(i) * v);
		}
	}

	public void scale(final float v) {
		for (int i = 0; i < size(); i++) {
			writeFloat(i, readFloat(i) * v);
		}
	}

	public void scale(final long v) {
		for (int i = 0; i < size(); i++) {
			writeLong(i, readLong(i) * v);
		}
	}

	public void scale(final int v) {
		for (int i = 0; i < size(); i++) {
			writeInt(i, readInt(i) * v);
		}
	}

	public void divide(final long v) {
		for (int i = 0; i < size(); i++) {
			// Each value is converted to long, then divided with truncating integer division: on
			// double content, 7.9 divided by 2 is stored as 3.0. A divisor of 0 throws
			// ArithmeticException.
			writeLong(i, readLong(i) / v);
		}
	}

	public void divide(final int v) {
		for (int i = 0; i < size(); i++) {
			writeInt(i, readInt(i) / v);
		}
	}

	public void translate(final double v) {
		for (int i = 0; i < size(); i++) {
			writeDouble(i, readDouble(i) + v);
		}
	}

	public void translate(final float v) {
		for (int i = 0; i < size(); i++) {
			writeFloat(i, readFloat(i) + v);
		}
	}

	public void translate(final long v) {
		for (int i = 0; i < size(); i++) {
			writeLong(i, readLong(i) + v);
		}
	}

	public void translate(final int v) {
		for (int i = 0; i < size(); i++) {
			writeInt(i, readInt(i) + v);
		}
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		// Vectors of different sizes or component types are never equal, even when their values
		// match numerically.
		if (!(o instanceof IVector v) || v.size() != size() || v.getComponentType() != getComponentType()) {
			return false;
		}
		for (int i = 0; i < size(); i++) {
			final boolean same = switch (contentType()) {
			// Floating content compares with Double.compare, so NaN equals NaN and 0.0 differs
			// from -0.0; non-numeric content uses Objects.equals on read().
			case Types.CONTENT_INT, Types.CONTENT_LONG -> readLong(i) == v.readLong(i);
			case Types.CONTENT_FLOAT, Types.CONTENT_DOUBLE -> Double.compare(readDouble(i), v.readDouble(i)) == 0;
			default -> java.util.Objects.equals(read(i), v.read(i));
			};
			if (!same) {
				return false;
			}
		}
		return true;
	}

	@Override
	public int hashCode() {
		int result = 1;
		for (int i = 0; i < size(); i++) {
			// Same formula as java.util.List.hashCode, applied to the boxed values from read().
			result = 31 * result + java.util.Objects.hashCode(read(i));
		}
		return result;
	}

	@Override
	public String toString() {
		// Components are joined with ", " inside brackets, for example [1, 2, 3]; an empty vector
		// prints [].
		final StringBuilder sb = new StringBuilder("[");
		for (int i = 0; i < size(); i++) {
			if (i > 0) {
				sb.append(", ");
			}
			sb.append(read(i));
		}
		return sb.append(']').toString();
	}
}
