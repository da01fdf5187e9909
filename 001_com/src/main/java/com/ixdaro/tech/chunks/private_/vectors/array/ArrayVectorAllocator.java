package com.ixdaro.tech.chunks.private_.vectors.array;

import com.ixdaro.tech.chunks.api.IAllocationSettings;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.internal.vectors.impl.AVectorAllocator;

/** Allocates vectors on the Java heap. */
public class ArrayVectorAllocator extends AVectorAllocator {

	public ArrayVectorAllocator(final IAllocationSettings allocationSettings) {
		super(allocationSettings);
	}

	@Override
	public IVector allocateNewVector(final int length) {
		return switch (Types.getContentType(this.allocationSettings.getComponentType())) {
		case Types.CONTENT_INT -> new ArrayIntegerVector(new int[length]);
		case Types.CONTENT_LONG -> new ArrayLongVector(new long[length]);
		case Types.CONTENT_FLOAT -> new ArrayFloatVector(new float[length]);
		case Types.CONTENT_DOUBLE -> new ArrayDoubleVector(new double[length]);
		default -> new ArrayObjectVector(new Object[length]);
		};
	}
}
