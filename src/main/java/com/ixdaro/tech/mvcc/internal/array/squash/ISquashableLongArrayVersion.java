package com.ixdaro.tech.mvcc.internal.array.squash;

import com.ixdaro.tech.mvcc.internal.ISquashableVersion;
import com.ixdaro.tech.mvcc.internal.array.ILongArrayVersion;

/**
 * A version of a transactional long array, linked to its next version by a transition.
 */
public interface ISquashableLongArrayVersion
		extends ILongArrayVersion, ISquashableVersion<ISquashableLongArrayVersion> {

	/**
	 * @return the transition to the next version, {@code null} for the most recent one
	 */
	ILongArrayTransition getTransition();

	/** Discards the values written after this version. */
	void squashAllAfter();
}
