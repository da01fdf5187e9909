/*
 * Registers a binding keyed on the right operand's class, and tests whether a vector's first
 * components all equal one constant, with one test per primitive type.
 */
package com.ixdaro.tech.chunks.private_.contributions;

import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.internal.vectors.binding.impl.AVectorBinding;
import com.ixdaro.tech.chunks.internal.vectors.binding.impl.VectorBindings;

/** Helpers to register vector bindings and compare vectors with a constant. */
public final class VectorBindingUtils {

	private VectorBindingUtils() {}

	/**
	 * Registers {@code binding} for every operation whose right vector is of class
	 * {@code rightClass}, whatever the left vector.
	 */
	public static void addUnidirectionalBindings(final Class<? extends IVector> rightClass,
			final AVectorBinding binding) {
		// addVectorClass returns the existing id when the class is already registered, so this can
		// follow the class's own registration; the binding goes under the ANY left key, which
		// getBinding falls back to when no exact pair is registered.
		VectorBindings.addBinding(VectorBindings.ANY, VectorBindings.addVectorClass(rightClass), binding);
	}

	/**
	 * Returns true when length is zero; otherwise it stops at the first mismatch.
	 */
	public static boolean isFilledWithIntValue(final IVector v, final int length, final int value) {
		for (int i = 0; i < length; i++) {
			if (v.readInt(i) != value) {
				return false;
			}
		}
		return true;
	}

	public static boolean isFilledWithLongValue(final IVector v, final int length, final long value) {
		for (int i = 0; i < length; i++) {
			if (v.readLong(i) != value) {
				return false;
			}
		}
		return true;
	}

	public static boolean isFilledWithFloatValue(final IVector v, final int length, final float value) {
		for (int i = 0; i < length; i++) {
			// Float.compare treats NaN as equal to NaN and 0.0f as different from -0.0f, unlike
			// ==.
			if (Float.compare(v.readFloat(i), value) != 0) {
				return false;
			}
		}
		return true;
	}

	public static boolean isFilledWithDoubleValue(final IVector v, final int length, final double value) {
		for (int i = 0; i < length; i++) {
			// Double.compare gives the same NaN and signed-zero handling for doubles.
			if (Double.compare(v.readDouble(i), value) != 0) {
				return false;
			}
		}
		return true;
	}
}
