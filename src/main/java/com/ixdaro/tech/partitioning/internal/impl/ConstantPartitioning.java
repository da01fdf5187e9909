/*
 * A cartesian partitioning built with no dimensions, so it has exactly one partition, shared as a
 * single instance.
 */
package com.ixdaro.tech.partitioning.internal.impl;

import com.ixdaro.tech.partitioning.internal.IPartitioning;
import java.io.Serial;

/**
 * A partitioning with a single partition, 0.
 */
public final class ConstantPartitioning extends ACartesianPartitioning {

	@Serial
	private static final long serialVersionUID = 1L;

	/** The only instance. */
	public static final IPartitioning INSTANCE = new ConstantPartitioning();

	private ConstantPartitioning() {
		super();
	}

	/**
	 * Deserialization resolves to the shared instance instead of a new copy.
	 */
	@Serial
	private Object readResolve() {
		return INSTANCE;
	}
}
