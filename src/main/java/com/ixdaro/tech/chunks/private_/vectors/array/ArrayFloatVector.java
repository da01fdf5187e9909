/*
 * Wraps a window of a float array, starting at offset and running for length elements. It keeps
 * the caller's array rather than a copy, so changes show both ways. Sub-vectors share the same
 * array at a shifted offset, cloneOnHeap copies the window into a new array starting at zero, and
 * sort and fill touch only the window.
 */
package com.ixdaro.tech.chunks.private_.vectors.array;

import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.chunks.api.vectors.ITransientVector;
import com.ixdaro.tech.chunks.internal.vectors.binding.impl.VectorBindings;

import java.util.Arrays;

/** On-heap vector of {@code float} components. */
public class ArrayFloatVector extends AArrayVector {

	private static final long serialVersionUID = 1L;

	private static final int BINDING_ID = VectorBindings.addVectorClass(ArrayFloatVector.class);

	protected final float[] array;

	public ArrayFloatVector(final float[] array) {
		this(array, 0, array.length);
	}

	public ArrayFloatVector(final float[] array, final int offset, final int length) {
		super(offset, length);
		this.array = array;
	}

	@Override
	public int getComponentType() {
		return Types.TYPE_FLOAT;
	}

	@Override
	public int getBindingId() {
		return BINDING_ID;
	}

	@Override
	public Float read(final int index) {
		return this.array[at(index)];
	}

	@Override
	public float readFloat(final int index) {
		return this.array[at(index)];
	}

	@Override
	public void write(final int index, final Object value) {
		// Any Number is narrowed with floatValue, so a Double 0.1 is stored rounded to float
		// precision; a value that is not a Number throws ClassCastException.
		this.array[at(index)] = ((Number) value).floatValue();
	}

	@Override
	public void writeFloat(final int index, final float value) {
		this.array[at(index)] = value;
	}

	@Override
	public void addFloat(final int index, final float addedValue) {
		this.array[at(index)] += addedValue;
	}

	@Override
	public ITransientVector subVector(final int start, final int length) {
		checkIndex(start, length);
		// The sub-vector shares this array: with offset 4 and start 2 it begins at array index 6,
		// and writes through it change this vector.
		return new ArrayFloatVector(this.array, this.offset + start, length);
	}

	@Override
	public ArrayFloatVector cloneOnHeap() {
		return new ArrayFloatVector(Arrays.copyOfRange(this.array, this.offset, this.offset + this.length));
	}

	@Override
	public void sortInPlace() {
		Arrays.sort(this.array, this.offset, this.offset + this.length);
	}

	@Override
	public void fillFloat(final float v) {
		Arrays.fill(this.array, this.offset, this.offset + this.length, v);
	}
}
