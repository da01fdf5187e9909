/*
 * Stores double components in a slice of a caller-supplied array. Single-component reads and
 * writes go through at for the index check, while bulk operations (sort, fill, clone) act directly
 * on the array range [offset, offset + length).
 */
package com.ixdaro.tech.chunks.private_.vectors.array;

import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.chunks.api.vectors.ITransientVector;
import com.ixdaro.tech.chunks.internal.vectors.binding.impl.VectorBindings;

import java.util.Arrays;

/** On-heap vector of {@code double} components. */
public class ArrayDoubleVector extends AArrayVector {

	private static final long serialVersionUID = 1L;

	private static final int BINDING_ID = VectorBindings.addVectorClass(ArrayDoubleVector.class);

	protected final double[] array;

	public ArrayDoubleVector(final double[] array) {
		// Wraps the whole array without copying it, so later changes to the array show in the
		// vector.
		this(array, 0, array.length);
	}

	public ArrayDoubleVector(final double[] array, final int offset, final int length) {
		super(offset, length);
		this.array = array;
	}

	@Override
	public int getComponentType() {
		return Types.TYPE_DOUBLE;
	}

	@Override
	public int getBindingId() {
		return BINDING_ID;
	}

	@Override
	public Double read(final int index) {
		return this.array[at(index)];
	}

	@Override
	public double readDouble(final int index) {
		return this.array[at(index)];
	}

	@Override
	public void write(final int index, final Object value) {
		// Accepts any Number and converts it; a non-Number throws ClassCastException and null
		// throws NullPointerException.
		this.array[at(index)] = ((Number) value).doubleValue();
	}

	@Override
	public void writeDouble(final int index, final double value) {
		this.array[at(index)] = value;
	}

	@Override
	public void addDouble(final int index, final double addedValue) {
		this.array[at(index)] += addedValue;
	}

	@Override
	public ITransientVector subVector(final int start, final int length) {
		checkIndex(start, length);
		// Shares the same array: offset 2 with subVector(3, 4) views array indices 5 to 8, and
		// writes through either vector are visible to the other.
		return new ArrayDoubleVector(this.array, this.offset + start, length);
	}

	@Override
	public ArrayDoubleVector cloneOnHeap() {
		// Copies only the viewed range into a fresh array that starts at offset 0.
		return new ArrayDoubleVector(Arrays.copyOfRange(this.array, this.offset, this.offset + this.length));
	}

	@Override
	public void sortInPlace() {
		// Sorts only the slice, leaving array elements outside it in place.
		Arrays.sort(this.array, this.offset, this.offset + this.length);
	}

	@Override
	public void fillDouble(final double v) {
		Arrays.fill(this.array, this.offset, this.offset + this.length, v);
	}
}
