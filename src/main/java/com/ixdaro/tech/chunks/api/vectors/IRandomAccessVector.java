package com.ixdaro.tech.chunks.api.vectors;

/** A vector whose components can be read by index at low cost. */
public interface IRandomAccessVector extends IVector {

	@Override
	IRandomAccessVector subVector(int start, int length);
}
