package com.ixdaro.tech.dictionaries.private_.impl;

import com.ixdaro.tech.chunks.internal.pool.impl.ATasksPerNumaNode;
import com.ixdaro.tech.chunks.internal.pool.impl.TasksPerNumaNode;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.DefaultMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;

import java.io.IOException;
import java.io.ObjectOutput;
import java.util.Arrays;

/**
 * The storage of an {@link AChristmasDictionary} at one order: room for {@code 2^order} keys and a
 * table of {@code 2^(order+1)} slots. When it is full, the owner moves to a larger one.
 *
 * @param <K> the type of the keys
 */
public class InnerChristmasDictionary<K> {

	/** The dictionary this storage belongs to. */
	protected final AChristmasDictionary<K> owner;

	/** The order: room for {@code 2^order} keys. */
	public final int order;

	/** The keys, by position. */
	protected volatile Object[] keys;

	/** The hashes of the keys, by position. */
	protected final int[] hashes;

	/** The slots: a key position or -1. */
	protected final int[] slots;

	public InnerChristmasDictionary(final AChristmasDictionary<K> owner, final int order) {
		this.owner = owner;
		this.order = order;
		this.keys = new Object[1 << order];
		this.hashes = new int[1 << order];
		this.slots = new int[2 << order];
		Arrays.fill(this.slots, -1);
	}

	/** @return the table hash of a long value */
	public static int getHash(final long value) {
		return AChristmasDictionary.regularizeHash((int) (value ^ (value >>> 32)));
	}

	/** @return the key at the position */
	@SuppressWarnings("unchecked")
	public K readObject(final int position) {
		return (K) this.keys[position];
	}

	/** @return the position of the key, or -1 */
	public int getObjectPosition(final K key, final int hash) {
		final int mask = this.slots.length - 1;
		final int count = this.owner.size;
		for (int slot = hash & mask;; slot = (slot + 1) & mask) {
			final int position = this.slots[slot];
			if (position == -1 || position >= count) {
				return -1;
			}
			if (this.hashes[position] == hash && this.owner.equalsKeys(key, readObject(position))) {
				return position;
			}
		}
	}

	/**
	 * Gives the position of the key, adding it when new.
	 *
	 * @return the position
	 */
	public long mapObject(
			final K key,
			final int hash,
			final IDictionaryAction<K> mappingAction,
			final IDictionaryAction<K> existingKeyAction) {
		if (key == null) {
			throw new IllegalArgumentException(AChristmasDictionary.CANNOT_MAP_NULL_VALUE_MESSAGE + this.owner);
		}
		InnerChristmasDictionary<K> target;
		synchronized (this.owner) {
			target = this.owner.dictionary;
			if (target != this) {
				return target.mapObject(key, hash, mappingAction, existingKeyAction);
			}
			final int existing = getObjectPosition(key, hash);
			if (existing >= 0) {
				if (existingKeyAction != null) {
					existingKeyAction.apply(key, existing);
				}
				return existing;
			}
			final int count = this.owner.size;
			if (count < this.keys.length) {
				this.keys[count] = key;
				this.hashes[count] = hash;
				insertSlot(count, hash);
				AChristmasDictionary.tryIncrementSize(this.owner, count);
				if (mappingAction != null) {
					mappingAction.apply(key, count);
				}
				return count;
			}
			target = this.owner.resize(this);
		}
		return target.mapObject(key, hash, mappingAction, existingKeyAction);
	}

	/** Puts the key at the position (used to load serialized keys). */
	public void putAt(final int position, final K key, final int hash) {
		this.keys[position] = key;
		this.hashes[position] = hash;
		insertSlot(position, hash);
	}

	protected void insertSlot(final int position, final int hash) {
		final int mask = this.slots.length - 1;
		int slot = hash & mask;
		while (this.slots[slot] != -1) {
			slot = (slot + 1) & mask;
		}
		this.slots[slot] = position;
	}

	/** Takes in every key of the smaller dictionary, at the same positions. */
	public void rehash(final InnerChristmasDictionary<K> previous) {
		final int count = Math.min(this.owner.size, previous.keys.length);
		for (int p = 0; p < count; p++) {
			if (this.keys[p] == null) {
				this.keys[p] = previous.keys[p];
				this.hashes[p] = previous.hashes[p];
				insertSlot(p, previous.hashes[p]);
			}
		}
	}

	/** Takes in the keys of the previous dictionary added since {@link #rehash}. */
	public void expandKeys(final InnerChristmasDictionary<K> previous) {
		rehash(previous);
	}

	/** Writes the keys, in position order. */
	public void writeSerializedKeys(final ObjectOutput out) throws IOException {
		final int count = this.owner.size;
		for (int p = 0; p < count; p++) {
			out.writeObject(this.keys[p]);
		}
	}

	/** Frees the storage. */
	public void destroy() {
		// on-heap storage: left to the garbage collector
	}

	/** @return the tasks compressing the storage: an empty set, the on-heap storage has none */
	public ATasksPerNumaNode compress(final boolean destroyOnly) {
		return TasksPerNumaNode.empty();
	}

	public AMemoryStatistic getMemoryStatistic(final IInternalMemoryMonitored.IMemoryCollector blockIdsCollector) {
		return new DefaultMemoryStatistic.Builder()
				.withName("InnerDictionary")
				.withMemoryFootPrint(0L, 4L * (this.keys.length * 2L + this.slots.length))
				.withAttribute("order", this.order)
				.build();
	}
}
