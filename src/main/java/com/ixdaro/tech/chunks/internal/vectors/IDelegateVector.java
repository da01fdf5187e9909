package com.ixdaro.tech.chunks.internal.vectors;

import com.ixdaro.tech.chunks.api.vectors.IVector;

/** A vector that presents a transformed view of another vector. */
public interface IDelegateVector extends IVector {

	/** The wrapped vector. */
	IVector getUnderlying();
}
