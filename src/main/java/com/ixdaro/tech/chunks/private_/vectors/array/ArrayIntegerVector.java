/*
 * Wraps a window of an int array, starting at offset and running for length elements. It keeps the
 * caller's array rather than a copy, so changes show both ways. Sub-vectors share the same array
 * at a shifted offset, cloneOnHeap copies the window into a new array starting at zero, and sort
 * and fill touch only the window.
 */
package com.ixdaro.tech.chunks.private_.vectors.array;

import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.chunks.api.vectors.ITransientVector;
import com.ixdaro.tech.chunks.internal.vectors.binding.impl.VectorBindings;

import java.util.Arrays;

/** On-heap vector of {@code int} components. */
public class ArrayIntegerVector extends AArrayVector {

	private static final long serialVersionUID = 1L;

	/**
	 * Computed once when the class is initialised, so each instance reports the same binding id.
	 */
	private static final int BINDING_ID = VectorBindings.addVectorClass(ArrayIntegerVector.class);

	protected final int[] array;

	public ArrayIntegerVector(final int[] array) {
		this(array, 0, array.length);
	}

	public ArrayIntegerVector(final int[] array, final int offset, final int length) {
		super(offset, length);
		this.array = array;
	}

	@Override
	public int getComponentType() {
		return Types.TYPE_INT;
	}

	@Override
	public int getBindingId() {
		return BINDING_ID;
	}

	@Override
	public Integer read(final int index) {
		return this.array[at(index)];
	}

	@Override
	public int readInt(final int index) {
		return this.array[at(index)];
	}

	@Override
	public void write(final int index, final Object value) {
		// Any Number is narrowed with intValue, so a Double 2.9 is stored as 2 and a Long 2^32 + 5
		// as 5; a value that is not a Number throws ClassCastException.
		this.array[at(index)] = ((Number) value).intValue();
	}

	@Override
	public void writeInt(final int index, final int value) {
		this.array[at(index)] = value;
	}

	@Override
	public void addInt(final int index, final int addedValue) {
		// Overflow wraps around: adding 1 to Integer.MAX_VALUE stores Integer.MIN_VALUE.
		this.array[at(index)] += addedValue;
	}

	@Override
	public ITransientVector subVector(final int start, final int length) {
		checkIndex(start, length);
		return new ArrayIntegerVector(this.array, this.offset + start, length);
	}

	@Override
	public ArrayIntegerVector cloneOnHeap() {
		return new ArrayIntegerVector(Arrays.copyOfRange(this.array, this.offset, this.offset + this.length));
	}

	@Override
	public void sortInPlace() {
		Arrays.sort(this.array, this.offset, this.offset + this.length);
	}

	@Override
	public void fillInt(final int v) {
		Arrays.fill(this.array, this.offset, this.offset + this.length, v);
	}
}
