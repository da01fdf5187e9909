/*
 * Wraps a window of a long array, starting at offset and running for length elements. It keeps the
 * caller's array rather than a copy, so changes show both ways. Sub-vectors share the same array
 * at a shifted offset, cloneOnHeap copies the window into a new array starting at zero, and sort
 * and fill touch only the window.
 */
package com.ixdaro.tech.chunks.private_.vectors.array;

import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.chunks.api.vectors.ITransientVector;
import com.ixdaro.tech.chunks.internal.vectors.binding.impl.VectorBindings;

import java.util.Arrays;

/** On-heap vector of {@code long} components. */
public class ArrayLongVector extends AArrayVector {

	private static final long serialVersionUID = 1L;

	private static final int BINDING_ID = VectorBindings.addVectorClass(ArrayLongVector.class);

	protected final long[] array;

	public ArrayLongVector(final long[] array) {
		this(array, 0, array.length);
	}

	public ArrayLongVector(final long[] array, final int offset, final int length) {
		super(offset, length);
		this.array = array;
	}

	@Override
	public int getComponentType() {
		return Types.TYPE_LONG;
	}

	@Override
	public int getBindingId() {
		return BINDING_ID;
	}

	@Override
	public Long read(final int index) {
		return this.array[at(index)];
	}

	@Override
	public long readLong(final int index) {
		return this.array[at(index)];
	}

	@Override
	public void write(final int index, final Object value) {
		// Any Number is narrowed with longValue, so a Double 2.9 is stored as 2; a value that is
		// not a Number throws ClassCastException.
		this.array[at(index)] = ((Number) value).longValue();
	}

	@Override
	public void writeLong(final int index, final long value) {
		this.array[at(index)] = value;
	}

	@Override
	public void addLong(final int index, final long addedValue) {
		// Overflow wraps around: adding 1 to Long.MAX_VALUE stores Long.MIN_VALUE.
		this.array[at(index)] += addedValue;
	}

	@Override
	public ITransientVector subVector(final int start, final int length) {
		checkIndex(start, length);
		return new ArrayLongVector(this.array, this.offset + start, length);
	}

	@Override
	public ArrayLongVector cloneOnHeap() {
		// Copies only the window, so the clone no longer shares storage with this vector.
		return new ArrayLongVector(Arrays.copyOfRange(this.array, this.offset, this.offset + this.length));
	}

	@Override
	public void sortInPlace() {
		Arrays.sort(this.array, this.offset, this.offset + this.length);
	}

	@Override
	public void fillLong(final long v) {
		Arrays.fill(this.array, this.offset, this.offset + this.length, v);
	}
}
