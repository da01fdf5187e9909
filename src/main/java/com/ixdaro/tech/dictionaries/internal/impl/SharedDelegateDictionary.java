/*
 * Wraps an IWritableDictionary so several threads can use it. Calls that change the dictionary
 * (the map variants, compress, destroy, clear) go through write, under the write lock. Lookups
 * (read, the position getters, size) go through read, under the read lock. Wrappers built with the
 * same lock through the constructor have their writes serialized against each other, while share
 * gives each dictionary its own lock. isNullable, getOrder, getDictionaryId and getMemoryStatistic
 * call the underlying dictionary without taking any lock. Serialization keeps only the underlying
 * dictionary, so lock sharing does not survive a round trip.
 */
package com.ixdaro.tech.dictionaries.internal.impl;

import com.ixdaro.tech.chunks.internal.pool.impl.ATasksPerNumaNode;
import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;
import com.ixdaro.tech.dictionaries.internal.IConcurrentDictionary;
import com.ixdaro.tech.dictionaries.private_.impl.IDictionaryAction;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Supplier;

/**
 * Makes a dictionary usable by several threads: writes take the write lock, reads the read lock.
 * Dictionaries that share a lock are written one at a time.
 *
 * @param <K> the type of the keys
 */
public class SharedDelegateDictionary<K> implements IConcurrentDictionary<K> {

	/** The underlying dictionary. */
	protected IWritableDictionary<K> underlying;

	/** The lock guarding the underlying dictionary. */
	protected ReadWriteLock lock;

	/**
	 * @param underlying the dictionary to share
	 * @param lock the lock guarding it
	 */
	public SharedDelegateDictionary(final IWritableDictionary<K> underlying, final ReadWriteLock lock) {
		this.underlying = underlying;
		this.lock = lock;
	}

	/** @return the dictionary made usable by several threads */
	public static <K> IConcurrentDictionary<K> share(final IWritableDictionary<K> dictionary) {
		// A fresh ReentrantReadWriteLock means this wrapper shares its lock with no other
		// dictionary.
		return new SharedDelegateDictionary<>(dictionary, new ReentrantReadWriteLock());
	}

	/** @return the underlying dictionary */
	public IWritableDictionary<K> getUnderlying() {
		return this.underlying;
	}

	/** @return the lock guarding the underlying dictionary */
	public ReadWriteLock getLock() {
		return this.lock;
	}

	/**
	 * Runs the action under the write lock, excluding readers and every other writer on the same
	 * lock. The unlock sits in finally, so an exception from the underlying dictionary still
	 * releases the lock.
	 */
	protected <T> T write(final Supplier<T> action) {
		this.lock.writeLock().lock();
		try {
			return action.get();
		} finally {
			this.lock.writeLock().unlock();
		}
	}

	/**
	 * Runs the action under the read lock: readers run together but wait while any write holds the
	 * lock.
	 */
	protected <T> T read(final Supplier<T> action) {
		this.lock.readLock().lock();
		try {
			return action.get();
		} finally {
			this.lock.readLock().unlock();
		}
	}

	@Override
	public long map(final K key, final IDictionaryAction<K> mappingAction, final IDictionaryAction<K> existingKeyAction) {
		// Reading the size and mapping the key happen under one write lock, so no other writer can
		// add keys in between. The callbacks also run inside that lock.
		return write(() -> {
			final int before = this.underlying.size();
			final int position = this.underlying.map(key);
			// This test relies on the underlying dictionary giving a new key the next position.
			// With size 5, a new key lands at 5 and runs mappingAction, while an existing key at 2
			// runs existingKeyAction. A null action is skipped.
			if (position >= before) {
				if (mappingAction != null) {
					mappingAction.apply(key, position);
				}
			} else if (existingKeyAction != null) {
				existingKeyAction.apply(key, position);
			}
			// The cast widens the int position to the long this overload returns.
			return (long) position;
		});
	}

	@Override
	public int map(final K key) {
		return write(() -> this.underlying.map(key));
	}

	@Override
	public int mapInt(final int key) {
		return write(() -> this.underlying.mapInt(key));
	}

	@Override
	public int mapLong(final long key) {
		return write(() -> this.underlying.mapLong(key));
	}

	@Override
	public int mapFloat(final float key) {
		return write(() -> this.underlying.mapFloat(key));
	}

	@Override
	public int mapDouble(final double key) {
		return write(() -> this.underlying.mapDouble(key));
	}

	@Override
	public K read(final int position) {
		return read(() -> this.underlying.read(position));
	}

	@Override
	public int getPosition(final K key) {
		return read(() -> this.underlying.getPosition(key));
	}

	@Override
	public int readInt(final int position) {
		return read(() -> this.underlying.readInt(position));
	}

	@Override
	public long readLong(final int position) {
		return read(() -> this.underlying.readLong(position));
	}

	@Override
	public float readFloat(final int position) {
		return read(() -> this.underlying.readFloat(position));
	}

	@Override
	public double readDouble(final int position) {
		return read(() -> this.underlying.readDouble(position));
	}

	@Override
	public int getIntPosition(final int key) {
		return read(() -> this.underlying.getIntPosition(key));
	}

	@Override
	public int getLongPosition(final long key) {
		return read(() -> this.underlying.getLongPosition(key));
	}

	@Override
	public int getFloatPosition(final float key) {
		return read(() -> this.underlying.getFloatPosition(key));
	}

	@Override
	public int getDoublePosition(final double key) {
		return read(() -> this.underlying.getDoublePosition(key));
	}

	@Override
	public int size() {
		return read(() -> this.underlying.size());
	}

	/**
	 * These calls take no lock, so they may run while a writer is changing the underlying
	 * dictionary.
	 */
	@Override
	public boolean isNullable() {
		return this.underlying.isNullable();
	}

	@Override
	public int getOrder() {
		return this.underlying.getOrder();
	}

	@Override
	public long getDictionaryId() {
		return this.underlying.getDictionaryId();
	}

	@Override
	public ATasksPerNumaNode compress(final boolean destroyOnly) {
		return write(() -> this.underlying.compress(destroyOnly));
	}

	@Override
	public void destroy() {
		// The void call is wrapped to return null, because write takes a Supplier.
		write(() -> {
			this.underlying.destroy();
			return null;
		});
	}

	@Override
	public void clear() {
		write(() -> {
			this.underlying.clear();
			return null;
		});
	}

	@Override
	public AMemoryStatistic getMemoryStatistic(final IInternalMemoryMonitored.IMemoryCollector blockIdsCollector) {
		return this.underlying.getMemoryStatistic(blockIdsCollector);
	}

	@Override
	public void writeExternal(final ObjectOutput out) throws IOException {
		// The lock is not written, so wrappers that shared a lock come back with separate locks.
		out.writeObject(this.underlying);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
		this.underlying = (IWritableDictionary<K>) in.readObject();
		// The lock field is replaced, since it is not restored from the stream.
		this.lock = new ReentrantReadWriteLock();
	}

	@Override
	public String toString() {
		return "Shared" + this.underlying;
	}
}
