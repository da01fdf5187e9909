/*
 * Represents a vector of zero components for a chosen component type; the same object also acts as
 * an exhausted IPrimitiveIterator and as its own underlying array. Reads and sub-ranges are
 * checked against size 0, so only empty ranges succeed. Writes are rejected by AReadOnlyVector,
 * while sort, reverse, scale and translate return at once because there is nothing to change.
 */
package com.ixdaro.tech.chunks.api.vectors.impl;

import com.ixdaro.tech.chunks.api.vectors.ITransientVector;
import com.ixdaro.tech.chunks.api.vectors.util.IPrimitiveIterator;
import com.ixdaro.tech.chunks.internal.vectors.binding.impl.VectorBindings;

import java.util.NoSuchElementException;

/** The vector without components (also an iterator with nothing left). */
public final class EmptyVector extends AReadOnlyVector implements ITransientVector, IPrimitiveIterator {

	private static final long serialVersionUID = 1L;

	/**
	 * Registered with VectorBindings once, when the class initializes; every instance reports this
	 * same id.
	 */
	private static final int BINDING_ID = VectorBindings.addVectorClass(EmptyVector.class);

	private final int componentType;

	private EmptyVector(final int componentType) {
		this.componentType = componentType;
	}

	/** The empty vector of a component type. */
	public static EmptyVector emptyVector(final int componentType) {
		// Creates a new instance on each call; instances differ only in their component type.
		return new EmptyVector(componentType);
	}

	@Override
	public int size() {
		return 0;
	}

	@Override
	public int getComponentType() {
		return this.componentType;
	}

	@Override
	public int getBindingId() {
		return BINDING_ID;
	}

	@Override
	public Object read(final int index) {
		// With size 0, checkIndex throws for every index, so this never returns a value.
		checkIndex(index);
		return null;
	}

	@Override
	public EmptyVector subVector(final int start, final int length) {
		checkIndex(start, length);
		// Only a range of length 0 starting at 0 passes the check; the vector itself is then
		// returned.
		return this;
	}

	@Override
	public void sortInPlace() {}

	@Override
	public void reverse() {}

	@Override
	public void scale(final double v) {}

	@Override
	public void scale(final float v) {}

	@Override
	public void scale(final long v) {}

	@Override
	public void scale(final int v) {}

	@Override
	public void translate(final double v) {}

	@Override
	public void translate(final float v) {}

	@Override
	public void translate(final long v) {}

	@Override
	public void translate(final int v) {}

	@Override
	public ITransientVector sort() {
		// Returns itself instead of the heap copy AVector.sort would make, since there is nothing
		// to order.
		return this;
	}

	@Override
	public boolean hasNext() {
		return false;
	}

	@Override
	public double nextDouble() {
		throw new NoSuchElementException();
	}

	@Override
	public float nextFloat() {
		throw new NoSuchElementException();
	}

	@Override
	public long nextLong() {
		throw new NoSuchElementException();
	}

	@Override
	public int nextInt() {
		throw new NoSuchElementException();
	}

	@Override
	public ITransientVector getUnderlyingArray() {
		return this;
	}
}
