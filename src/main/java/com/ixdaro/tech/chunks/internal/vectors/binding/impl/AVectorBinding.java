package com.ixdaro.tech.chunks.internal.vectors.binding.impl;

import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.internal.memory.impl.ActiveCollector;
import com.ixdaro.tech.core.api.function.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Element-wise operations between a left vector (modified) and a right vector (read), for one pair
 * of vector classes.
 */
public abstract class AVectorBinding {

	/** Acquires a fence protecting off-heap memory from reclamation during an operation. */
	protected Object acquireFence() {
		return ActiveCollector.INSTANCE.acquireFence();
	}

	/** Releases a fence taken by {@link #acquireFence()}. */
	protected void releaseFence(final Object fence) {
		ActiveCollector.INSTANCE.releaseFence(fence);
	}

	/** Checks that {@code length} components from {@code start} fit in {@code vector}. */
	protected static void checkIndex(final IVector vector, final int start, final int length) {
		if (start < 0 || length < 0 || start + length > vector.size()) {
			throw new IndexOutOfBoundsException("Range [" + start + ", " + (start + length)
					+ ") out of bounds for a vector of size " + vector.size());
		}
	}

	/** left += right. */
	public abstract void plus(IVector left, IVector right);

	/** left += max(right, 0). */
	public abstract void plusPositiveValues(IVector left, IVector right);

	/** left += min(right, 0). */
	public abstract void plusNegativeValues(IVector left, IVector right);

	/** left -= right. */
	public abstract void minus(IVector left, IVector right);

	/** left -= max(right, 0). */
	public abstract void minusPositiveValues(IVector left, IVector right);

	/** left -= min(right, 0). */
	public abstract void minusNegativeValues(IVector left, IVector right);

	/** left = right. */
	public abstract void copyFrom(IVector left, IVector right);

	/** Whether both vectors have the same components. */
	public abstract boolean equals(IVector left, IVector right);

	/** left[i] = operator(left[i], right[i]). */
	public void applyAsInt(final IVector left, final IVector right, final IntBinaryOperator operator) {
		checkIndex(left, 0, right.size());
		for (int i = 0; i < right.size(); i++) {
			left.writeInt(i, operator.applyAsInt(left.readInt(i), right.readInt(i)));
		}
	}

	public void applyAsLong(final IVector left, final IVector right, final LongBinaryOperator operator) {
		checkIndex(left, 0, right.size());
		for (int i = 0; i < right.size(); i++) {
			left.writeLong(i, operator.applyAsLong(left.readLong(i), right.readLong(i)));
		}
	}

	public void applyAsDouble(final IVector left, final IVector right, final DoubleBinaryOperator operator) {
		checkIndex(left, 0, right.size());
		for (int i = 0; i < right.size(); i++) {
			left.writeDouble(i, operator.applyAsDouble(left.readDouble(i), right.readDouble(i)));
		}
	}

	public void applyAsFloat(final IVector left, final IVector right, final FloatBinaryOperator operator) {
		checkIndex(left, 0, right.size());
		for (int i = 0; i < right.size(); i++) {
			left.writeFloat(i, operator.applyAsFloat(left.readFloat(i), right.readFloat(i)));
		}
	}
}
