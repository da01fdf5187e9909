package com.ixdaro.tech.mvcc.internal.array.squash;

import com.ixdaro.tech.mvcc.internal.ISquashableVersion;
import com.ixdaro.tech.mvcc.internal.array.IIntegerArrayVersion;

/**
 * A version of a transactional int array, linked to its next version by a transition.
 */
public interface ISquashableIntegerArrayVersion
		extends IIntegerArrayVersion, ISquashableVersion<ISquashableIntegerArrayVersion> {

	/**
	 * @return the transition to the next version, {@code null} for the most recent one
	 */
	IIntegerArrayTransition getTransition();

	/** Discards the values written after this version. */
	void squashAllAfter();
}
