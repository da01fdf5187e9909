package com.ixdaro.tech.chunks.internal.vectors.impl;

import com.ixdaro.tech.chunks.api.IAllocationSettings;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.internal.impl.VectorsAllocationSettings;

/** Vector helpers and defaults. */
public final class Vectors {

	/** Default number of components of a vector block. */
	public static final int DEFAULT_BLOCK_SIZE = 1024;

	private Vectors() {}

	/** Sum of the squares of the components. */
	public static double squaredEuclideanNorm(final IVector vector) {
		double s = 0;
		for (int i = 0; i < vector.size(); i++) {
			final double v = vector.readDouble(i);
			s += v * v;
		}
		return s;
	}

	/** The vector component type (non-nullable primitive) of a content type. */
	public static int getComponentTypeFromContentType(final int contentType) {
		final int content = Types.getContentType(contentType);
		return Types.createType(content, false, false, false, false, content < Types.CONTENT_OBJECT);
	}

	/** Default allocation settings of the vectors of a content type. */
	public static IAllocationSettings getDefaultAllocationSettings(final int contentType) {
		return new VectorsAllocationSettings(null, DEFAULT_BLOCK_SIZE, getComponentTypeFromContentType(contentType));
	}
}
