package com.ixdaro.tech.mvcc.internal.impl;

import com.ixdaro.tech.mvcc.api.IEpoch;
import java.io.Serializable;
import java.util.Objects;

/**
 * Plain immutable {@link IEpoch}.
 */
public final class Epoch implements IEpoch, Serializable {

	private static final long serialVersionUID = 1L;

	/** The epoch of the initial, empty version of every structure. */
	public static final IEpoch INITIAL_EPOCH = new Epoch(0L, MASTER_BRANCH_NAME, false);

	private final long id;
	private final String branch;
	private final boolean shadow;

	/**
	 * @param id the epoch id
	 * @param branch the branch of the epoch
	 * @param shadow whether the epoch is a shadow one
	 */
	public Epoch(final long id, final String branch, final boolean shadow) {
		this.id = id;
		this.branch = Objects.requireNonNull(branch);
		this.shadow = shadow;
	}

	@Override
	public long getId() {
		return this.id;
	}

	@Override
	public String getBranch() {
		return this.branch;
	}

	@Override
	public boolean isShadow() {
		return this.shadow;
	}

	@Override
	public boolean equals(final Object o) {
		return o instanceof IEpoch e && e.getId() == this.id && e.getBranch().equals(this.branch);
	}

	@Override
	public int hashCode() {
		return Long.hashCode(this.id);
	}

	@Override
	public String toString() {
		return "Epoch[" + toHumanString() + "]";
	}
}
