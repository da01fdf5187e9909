package com.ixdaro.tech.dictionaries.avinternal;

import com.ixdaro.tech.chunks.internal.pool.impl.ATasksPerNumaNode;
import com.ixdaro.tech.chunks.internal.pool.impl.TasksPerNumaNode;
import com.ixdaro.tech.core.internal.cell.impl.MultiTypeCell;
import com.ixdaro.tech.dictionaries.api.IDictionary;

import java.io.Externalizable;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.LongSupplier;

/**
 * A dictionary to which keys can be added: {@link #map(Object)} gives the position of a key, adding
 * it at the next position when it is new.
 *
 * @param <K> the type of the keys
 */
public interface IWritableDictionary<K> extends IDictionary<K>, Externalizable {

	/** Generates the dictionary ids, counting up from 1. */
	LongSupplier ID_GENERATOR = new AtomicLong()::incrementAndGet;

	/** @return the position of the key, added at the end when it is new */
	int map(K key);

	/** @return the position of the int key, added when new */
	@SuppressWarnings("unchecked")
	default int mapInt(final int key) {
		return map((K) Integer.valueOf(key));
	}

	/** @return the position of the long key, added when new */
	@SuppressWarnings("unchecked")
	default int mapLong(final long key) {
		return map((K) Long.valueOf(key));
	}

	/** @return the position of the float key, added when new */
	@SuppressWarnings("unchecked")
	default int mapFloat(final float key) {
		return map((K) Float.valueOf(key));
	}

	/** @return the position of the double key, added when new */
	@SuppressWarnings("unchecked")
	default int mapDouble(final double key) {
		return map((K) Double.valueOf(key));
	}

	/** @return the position of the value held by the cell, added when new */
	@SuppressWarnings("unchecked")
	default int mapFromCell(final MultiTypeCell cell) {
		return map((K) cell.read());
	}

	/**
	 * Compresses the dictionary, or only frees its resources.
	 *
	 * @param destroyOnly when true, only frees resources
	 * @return the tasks to run to complete it, an empty set when there are none
	 */
	default ATasksPerNumaNode compress(final boolean destroyOnly) {
		return TasksPerNumaNode.empty();
	}

	/** Frees the resources held by the dictionary. */
	default void destroy() {
		// nothing by default
	}

	/** Removes every key. */
	default void clear() {
		throw new UnsupportedOperationException("This dictionary cannot be cleared: " + getClass().getName());
	}
}
