package com.ixdaro.tech.mvcc.api;

/**
 * Basic interface for any version of a data block.
 *
 */
public interface IVersion {

	/**
	 * Returns the {@link IEpoch} this version was created at.
	 *
	 * @return The {@link IEpoch} this version corresponds to.
	 */
	IEpoch getEpoch();

	/** @return the id of the {@link #getEpoch() epoch}. */
	default long getEpochId() {
		// Reads through getEpoch() on every call, so that epoch must be non-null.
		return getEpoch().getId();
	}

}
