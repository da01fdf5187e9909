package com.ixdaro.tech.mvcc.internal.array.squash;

import gnu.trove.map.TIntIntMap;

/**
 * Link from a version of a transactional int array to the version that replaced it.
 */
public interface IIntegerArrayTransition {

	/**
	 * @return for each index changed by the next version, its value in the previous version
	 */
	TIntIntMap getDelta();

	/**
	 * @return the version this transition leads to
	 */
	ISquashableIntegerArrayVersion getVersion();
}
