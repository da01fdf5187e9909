/*
 * Rejects mutation for vectors that only support reads: each overridden write, add,
 * copyFrom(IVector) and plus/minus method throws the UnsupportedOperationException built by
 * readOnly(). AVector's array copyFrom overloads and its fill, scale, translate and divide loops
 * call these writers once per component, so they fail too as soon as they reach a component. With
 * no components they return without throwing.
 */
package com.ixdaro.tech.chunks.api.vectors.impl;

import com.ixdaro.tech.chunks.api.vectors.IVector;

/** Base of the vectors that cannot be written: every write throws. */
public abstract class AReadOnlyVector extends AVector {

	private static final long serialVersionUID = 1L;

	/** The exception thrown by the writes. */
	protected UnsupportedOperationException readOnly() {
		// A new exception is made on each call and carries the runtime class name, for example
		// "EmptyVector is read-only.", so the message names the concrete subclass.
		return new UnsupportedOperationException(getClass().getSimpleName() + " is read-only.");
	}

	@Override
	public void write(final int index, final Object value) {
		throw readOnly();
	}

	@Override
	public void writeInt(final int index, final int value) {
		throw readOnly();
	}

	@Override
	public void writeLong(final int index, final long value) {
		throw readOnly();
	}

	@Override
	public void writeFloat(final int index, final float value) {
		throw readOnly();
	}

	@Override
	public void writeDouble(final int index, final double value) {
		throw readOnly();
	}

	@Override
	public void addInt(final int index, final int addedValue) {
		throw readOnly();
	}

	@Override
	public void addLong(final int index, final long addedValue) {
		throw readOnly();
	}

	@Override
	public void addFloat(final int index, final float addedValue) {
		throw readOnly();
	}

	@Override
	public void addDouble(final int index, final double addedValue) {
		throw readOnly();
	}

	@Override
	public void copyFrom(final IVector src) {
		// This is overridden directly because AVector hands this method and the plus/minus methods
		// to a VectorBindings binding rather than to its own writers; throwing here rejects them
		// before any binding is looked up.
		throw readOnly();
	}

	@Override
	public void plus(final IVector v) {
		throw readOnly();
	}

	@Override
	public void plusPositiveValues(final IVector v) {
		throw readOnly();
	}

	@Override
	public void plusNegativeValues(final IVector v) {
		throw readOnly();
	}

	@Override
	public void minus(final IVector v) {
		throw readOnly();
	}

	@Override
	public void minusPositiveValues(final IVector v) {
		throw readOnly();
	}

	@Override
	public void minusNegativeValues(final IVector v) {
		throw readOnly();
	}
}
