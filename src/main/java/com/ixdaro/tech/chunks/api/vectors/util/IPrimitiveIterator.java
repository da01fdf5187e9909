package com.ixdaro.tech.chunks.api.vectors.util;

import com.ixdaro.tech.chunks.api.vectors.ITransientVector;

/** Iterates over primitive components. */
public interface IPrimitiveIterator {

	boolean hasNext();

	double nextDouble();

	float nextFloat();

	long nextLong();

	int nextInt();

	/** The remaining components as a vector. */
	ITransientVector getUnderlyingArray();
}
