package com.ixdaro.tech.mvcc.internal.structure;

import java.util.function.BiConsumer;

/**
 * A multi-version structure that can spawn a copy of itself for a new structure of the data.
 *
 * @param <T> the type of the spawned structure
 */
public interface IMultiVersionTreeRewriting<T> {

	/**
	 * Spawns a new multi-version tree sharing or copying this one's bases.
	 *
	 * @param baseChangeListener told of each (previous base, new base) pair
	 * @return the new tree
	 */
	T spawnMultiVersionTree(BiConsumer<Object, Object> baseChangeListener);
}
