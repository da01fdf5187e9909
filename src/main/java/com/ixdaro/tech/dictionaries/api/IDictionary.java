package com.ixdaro.tech.dictionaries.api;

import com.ixdaro.tech.core.internal.cell.impl.MultiTypeCell;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;

import java.util.ArrayList;
import java.util.List;

/**
 * A dictionary: a set of keys, each at a stable position (0, 1, 2, ... in insertion order).
 *
 * @param <K> the type of the keys
 */
public interface IDictionary<K> extends IInternalMemoryMonitored {

	/** How many keys {@link #getFirstElements()} shows. */
	int FIRST_ELEMENTS_COUNT = 10;

	/** @return the number of keys */
	int size();

	/** @return the number of keys */
	default int getSize() {
		return size();
	}

	/** @return the key at the given position */
	K read(int position);

	/** @return the position of the key, or -1 when the dictionary does not hold it */
	int getPosition(K key);

	/** @return the key at the position, as an int */
	default int readInt(final int position) {
		return ((Number) read(position)).intValue();
	}

	/** @return the key at the position, as a long */
	default long readLong(final int position) {
		return ((Number) read(position)).longValue();
	}

	/** @return the key at the position, as a float */
	default float readFloat(final int position) {
		return ((Number) read(position)).floatValue();
	}

	/** @return the key at the position, as a double */
	default double readDouble(final int position) {
		return ((Number) read(position)).doubleValue();
	}

	/** @return the position of the int key, or -1 */
	@SuppressWarnings("unchecked")
	default int getIntPosition(final int key) {
		return getPosition((K) Integer.valueOf(key));
	}

	/** @return the position of the long key, or -1 */
	@SuppressWarnings("unchecked")
	default int getLongPosition(final long key) {
		return getPosition((K) Long.valueOf(key));
	}

	/** @return the position of the float key, or -1 */
	@SuppressWarnings("unchecked")
	default int getFloatPosition(final float key) {
		return getPosition((K) Float.valueOf(key));
	}

	/** @return the position of the double key, or -1 */
	@SuppressWarnings("unchecked")
	default int getDoublePosition(final double key) {
		return getPosition((K) Double.valueOf(key));
	}

	/** Writes the key at the position into the cell. */
	default void copyInto(final int position, final MultiTypeCell cell) {
		cell.write(read(position));
	}

	/** @return the order of the dictionary: its capacity is {@code 2^order} */
	int getOrder();

	/** @return the id of this dictionary, unique in the JVM */
	long getDictionaryId();

	/** @return whether the null key can be mapped */
	default boolean isNullable() {
		return false;
	}

	/** @return whether reads may run while another thread writes */
	default boolean supportConcurrentReads() {
		return true;
	}

	/** @return whether several threads may write at once */
	default boolean supportConcurrentWrites() {
		return false;
	}

	/** @return a short name of the kind of dictionary */
	default String getType() {
		return getClass().getSimpleName();
	}

	/** @return the first keys, as strings, for display */
	default List<String> getFirstElements() {
		final int count = Math.min(size(), FIRST_ELEMENTS_COUNT);
		final List<String> elements = new ArrayList<>(count);
		for (int i = 0; i < count; i++) {
			final Object key = read(i);
			elements.add(key instanceof int[] array ? java.util.Arrays.toString(array) : String.valueOf(key));
		}
		return elements;
	}
}
