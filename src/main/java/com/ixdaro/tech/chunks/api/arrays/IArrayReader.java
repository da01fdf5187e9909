package com.ixdaro.tech.chunks.api.arrays;

/** A {@link IPositionalReader} of a known size. */
public interface IArrayReader extends IPositionalReader {

	/** Number of positions. */
	int size();
}
