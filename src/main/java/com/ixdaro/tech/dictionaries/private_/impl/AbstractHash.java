package com.ixdaro.tech.dictionaries.private_.impl;

import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.DefaultMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;

import java.util.Arrays;

/**
 * Base of the open-addressing hash structures: a {@link HashTable} of slots holding key positions
 * (-1 when free), probed linearly, and the number of keys.
 */
public abstract class AbstractHash {

	/** Whether the keys are stored off-heap. */
	protected final boolean isTransient;

	/** The table of slots. */
	protected volatile HashTable hashTable;

	/** The number of keys. */
	protected volatile int size;

	/**
	 * @param initialCapacity the number of keys expected
	 * @param isTransient whether the keys are stored off-heap
	 */
	protected AbstractHash(final long initialCapacity, final boolean isTransient) {
		this.isTransient = isTransient;
		this.hashTable = createHashTable(tableLength(initialCapacity));
	}

	/** @return the smallest power of two at least twice the capacity */
	protected static long tableLength(final long capacity) {
		long length = 2L;
		while (length < 2L * Math.max(1L, capacity)) {
			length <<= 1;
		}
		return length;
	}

	/** @return the smallest order (at least 1) with {@code 2^order >= capacity} */
	public static int computeOrder(final long capacity) {
		int order = 1;
		while ((1L << order) < capacity) {
			order++;
		}
		return order;
	}

	/** @return the number of keys */
	public int size() {
		return this.size;
	}

	/** Sets the number of keys. */
	protected void setSize(final int size) {
		this.size = size;
	}

	/** @return the number of keys the key storage can hold */
	public abstract int keyCapacity();

	/** Grows the key storage to hold at least the given number of keys. */
	protected abstract void expandKeys(int capacity);

	/** @return the hash of the key at the position */
	public abstract int readHashCode(int position);

	/** @return a new empty table with the given number of slots (a power of two) */
	public HashTable createHashTable(final long capacity) {
		return createBufferHashTable(capacity);
	}

	/** @return a new empty table held in an int array */
	public static HashTable createBufferHashTable(final long capacity) {
		return new HashTable((int) capacity);
	}

	/** @return a table twice as long holding the positions of every key */
	protected HashTable expandHashTable(final HashTable previous) {
		final HashTable table = createHashTable(2L * previous.length());
		final int mask = table.mask();
		final int count = size();
		for (int p = 0; p < count; p++) {
			int slot = readHashCode(p) & mask;
			while (table.read(slot) != -1) {
				slot = (slot + 1) & mask;
			}
			table.write(slot, p);
		}
		return table;
	}

	/** @return the memory used by the table */
	public AMemoryStatistic getMemoryStatistic(final IInternalMemoryMonitored.IMemoryCollector blockIdsCollector) {
		return new DefaultMemoryStatistic.Builder()
				.withName("HashTable")
				.withMemoryFootPrint(0L, 4L * this.hashTable.length())
				.withAttribute("length", this.hashTable.length())
				.build();
	}

	/** A table of slots, each holding a key position or -1. */
	public static class HashTable {

		/** The slots. */
		protected final int[] slots;

		/**
		 * @param length the number of slots, a power of two
		 */
		public HashTable(final int length) {
			this.slots = new int[length];
			Arrays.fill(this.slots, -1);
		}

		/** @return the number of slots */
		public int length() {
			return this.slots.length;
		}

		/** @return the mask giving a slot from a hash */
		public int mask() {
			return this.slots.length - 1;
		}

		/** @return the position held by the slot, or -1 */
		public int read(final int slot) {
			return this.slots[slot];
		}

		/** Puts a position in the slot. */
		public void write(final int slot, final int position) {
			this.slots[slot] = position;
		}
	}
}
