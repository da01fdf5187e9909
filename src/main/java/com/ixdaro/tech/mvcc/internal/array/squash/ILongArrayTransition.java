package com.ixdaro.tech.mvcc.internal.array.squash;

import gnu.trove.map.TIntLongMap;

/**
 * Link from a version of a transactional long array to the version that replaced it.
 */
public interface ILongArrayTransition {

	/**
	 * @return for each index changed by the next version, its value in the previous version
	 */
	TIntLongMap getDelta();

	/**
	 * @return the version this transition leads to
	 */
	ISquashableLongArrayVersion getVersion();
}
