/*
 * Wraps a window of an Object array, starting at offset and running for length elements, and keeps
 * the caller's array. Elements are stored exactly as given, with no conversion. Sub-vectors share
 * the same array at a shifted offset, while cloneOnHeap copies only the element references of the
 * window, so the elements themselves stay shared.
 */
package com.ixdaro.tech.chunks.private_.vectors.array;

import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.chunks.api.vectors.ITransientVector;
import com.ixdaro.tech.chunks.internal.vectors.binding.impl.VectorBindings;

import java.util.Arrays;

/** On-heap vector of objects. */
public class ArrayObjectVector extends AArrayVector {

	private static final long serialVersionUID = 1L;

	private static final int BINDING_ID = VectorBindings.addVectorClass(ArrayObjectVector.class);

	protected final Object[] array;

	public ArrayObjectVector(final Object[] array) {
		this(array, 0, array.length);
	}

	public ArrayObjectVector(final Object[] array, final int offset, final int length) {
		super(offset, length);
		this.array = array;
	}

	@Override
	public int getComponentType() {
		return Types.TYPE_OBJECT;
	}

	@Override
	public int getBindingId() {
		return BINDING_ID;
	}

	@Override
	public Object read(final int index) {
		return this.array[at(index)];
	}

	@Override
	public void write(final int index, final Object value) {
		this.array[at(index)] = value;
	}

	@Override
	public ITransientVector subVector(final int start, final int length) {
		checkIndex(start, length);
		return new ArrayObjectVector(this.array, this.offset + start, length);
	}

	@Override
	public ArrayObjectVector cloneOnHeap() {
		return new ArrayObjectVector(Arrays.copyOfRange(this.array, this.offset, this.offset + this.length));
	}

	@Override
	@SuppressWarnings({"unchecked", "rawtypes"})
	public void sortInPlace() {
		// Each element is cast to Comparable, so the window must hold mutually comparable values
		// or the sort throws ClassCastException. This object sort is stable, so equal elements
		// keep their order, and elements outside the window stay where they are.
		Arrays.sort(this.array, this.offset, this.offset + this.length, (a, b) -> ((Comparable) a).compareTo(b));
	}
}
