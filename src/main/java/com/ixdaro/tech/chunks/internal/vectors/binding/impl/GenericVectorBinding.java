/*
 * Applies element-wise arithmetic and copies between any two vectors by reading each component of
 * the right vector in the left vector's content type. All six plus and minus variants call one
 * helper with a sign and a filter on the sign of the right value. copyFrom switches on the content
 * type the same way, and equals defers to the vectors' own equality.
 */
package com.ixdaro.tech.chunks.internal.vectors.binding.impl;

import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.chunks.api.vectors.IVector;

/**
 * Binding valid for any pair of vectors: works component by component in the content type of the
 * left vector.
 */
public class GenericVectorBinding extends AVectorBinding {

	/** The shared instance. */
	public static final GenericVectorBinding INSTANCE = new GenericVectorBinding();

	/** Adds {@code sign * right[i]} to left[i] for the components that pass the filter. */
	private static void add(final IVector left, final IVector right, final int sign, final int filter) {
		final int n = right.size();
		// Only the first right.size() components of left are touched: left may be longer, but if
		// it is shorter checkIndex throws.
		checkIndex(left, 0, n);
		for (int i = 0; i < n; i++) {
			final double d = right.readDouble(i);
			// The filter tests the right value read as a double: with filter 1, components of -2
			// or 0 are skipped, and with filter -1, components of 3 or 0 are skipped. Filter 0
			// keeps all components.
			if ((filter > 0 && d <= 0) || (filter < 0 && d >= 0)) {
				continue;
			}
			// Each branch reads the right component in the left vector's type, so with sign -1 and
			// an int left, a right 7 becomes addInt(i, -7). Other content types use the double.
			switch (Types.getContentType(left.getComponentType())) {
			case Types.CONTENT_INT -> left.addInt(i, sign * right.readInt(i));
			case Types.CONTENT_LONG -> left.addLong(i, sign * right.readLong(i));
			case Types.CONTENT_FLOAT -> left.addFloat(i, sign * right.readFloat(i));
			default -> left.addDouble(i, sign * d);
			}
		}
	}

	@Override
	public void plus(final IVector left, final IVector right) {
		add(left, right, 1, 0);
	}

	@Override
	public void plusPositiveValues(final IVector left, final IVector right) {
		add(left, right, 1, 1);
	}

	@Override
	public void plusNegativeValues(final IVector left, final IVector right) {
		add(left, right, 1, -1);
	}

	@Override
	public void minus(final IVector left, final IVector right) {
		add(left, right, -1, 0);
	}

	@Override
	public void minusPositiveValues(final IVector left, final IVector right) {
		add(left, right, -1, 1);
	}

	@Override
	public void minusNegativeValues(final IVector left, final IVector right) {
		add(left, right, -1, -1);
	}

	@Override
	public void copyFrom(final IVector left, final IVector right) {
		final int n = right.size();
		checkIndex(left, 0, n);
		for (int i = 0; i < n; i++) {
			switch (Types.getContentType(left.getComponentType())) {
			case Types.CONTENT_INT -> left.writeInt(i, right.readInt(i));
			case Types.CONTENT_LONG -> left.writeLong(i, right.readLong(i));
			case Types.CONTENT_FLOAT -> left.writeFloat(i, right.readFloat(i));
			case Types.CONTENT_DOUBLE -> left.writeDouble(i, right.readDouble(i));
			// Content types other than the four numeric ones are copied as objects through read
			// and write.
			default -> left.write(i, right.read(i));
			}
		}
	}

	@Override
	public boolean equals(final IVector left, final IVector right) {
		// Equality is the vectors' own equals method, with no comparison component by component
		// here.
		return left.equals(right);
	}
}
