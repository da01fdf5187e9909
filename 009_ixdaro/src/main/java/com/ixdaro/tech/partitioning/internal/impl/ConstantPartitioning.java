package com.ixdaro.tech.partitioning.internal.impl;

import com.ixdaro.tech.partitioning.internal.IPartitioning;
import com.ixdaro.tech.partitioning.internal.visitor.IPartitioningVisitor;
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

	@Override
	public <T> T accept(final IPartitioningVisitor<T> visitor) {
		return visitor.visit(this);
	}

	@Serial
	private Object readResolve() {
		return INSTANCE;
	}
}
