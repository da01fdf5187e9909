/*
 * Lets a dictionary map null by replacing it with one shared marker object before every
 * object-keyed call, and replacing the marker with null again on read. Primitive-keyed calls and
 * all bookkeeping (size, order, id, compression, memory, destroy, clear) go straight to the
 * wrapped dictionary. Positions and size therefore count the marker like any other key.
 * Serialization writes only the wrapped dictionary. The marker's readResolve keeps it a single
 * instance after reading.
 */
package com.ixdaro.tech.dictionaries.internal.impl;

import com.ixdaro.tech.chunks.internal.pool.impl.ATasksPerNumaNode;
import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;

/**
 * A dictionary that also maps null: null is stored in the underlying dictionary as a marker key.
 *
 * @param <K> the type of the keys
 */
public class NullableDictionary<K> implements IWritableDictionary<K> {

	/** The key standing for null in the underlying dictionary. */
	protected static final Object NULL_KEY = new NullKey();

	/** The underlying dictionary. */
	protected IWritableDictionary<Object> underlying;

	/**
	 * The unchecked cast lets the wrapper pass the NullKey marker to a dictionary of any key type,
	 * so the wrapped dictionary receives NullKey objects alongside its own keys.
	 */
	@SuppressWarnings("unchecked")
	protected NullableDictionary(final IWritableDictionary<?> underlying) {
		this.underlying = (IWritableDictionary<Object>) underlying;
	}

	/** @return the dictionary mapping null as well as the keys of the given one */
	public static <K> IWritableDictionary<K> wrap(final IWritableDictionary<K> dictionary) {
		return new NullableDictionary<>(dictionary);
	}

	@Override
	public int map(final K key) {
		// Every null becomes the same marker, so all nulls share one position; the first null
		// mapped takes a new position like any new key.
		return this.underlying.map(key == null ? NULL_KEY : key);
	}

	@Override
	public int mapInt(final int key) {
		// Primitive keys can never be null, so the primitive calls skip the marker substitution.
		return this.underlying.mapInt(key);
	}

	@Override
	public int mapLong(final long key) {
		return this.underlying.mapLong(key);
	}

	@Override
	public int mapFloat(final float key) {
		return this.underlying.mapFloat(key);
	}

	@Override
	public int mapDouble(final double key) {
		return this.underlying.mapDouble(key);
	}

	@Override
	@SuppressWarnings("unchecked")
	public K read(final int position) {
		final Object key = this.underlying.read(position);
		// Identity comparison is enough because readResolve turns any deserialized marker back
		// into the single static instance.
		return key == NULL_KEY ? null : (K) key;
	}

	@Override
	public int getPosition(final K key) {
		// Uses the same substitution as map, so getPosition(null) finds the position that map gave
		// to null.
		return this.underlying.getPosition(key == null ? NULL_KEY : key);
	}

	@Override
	public int readInt(final int position) {
		return this.underlying.readInt(position);
	}

	@Override
	public long readLong(final int position) {
		return this.underlying.readLong(position);
	}

	@Override
	public float readFloat(final int position) {
		return this.underlying.readFloat(position);
	}

	@Override
	public double readDouble(final int position) {
		return this.underlying.readDouble(position);
	}

	@Override
	public int getIntPosition(final int key) {
		return this.underlying.getIntPosition(key);
	}

	@Override
	public int getLongPosition(final long key) {
		return this.underlying.getLongPosition(key);
	}

	@Override
	public int getFloatPosition(final float key) {
		return this.underlying.getFloatPosition(key);
	}

	@Override
	public int getDoublePosition(final double key) {
		return this.underlying.getDoublePosition(key);
	}

	@Override
	public int size() {
		return this.underlying.size();
	}

	@Override
	public boolean isNullable() {
		return true;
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
		return this.underlying.compress(destroyOnly);
	}

	@Override
	public void destroy() {
		this.underlying.destroy();
	}

	@Override
	public void clear() {
		this.underlying.clear();
	}

	@Override
	public AMemoryStatistic getMemoryStatistic(final IInternalMemoryMonitored.IMemoryCollector blockIdsCollector) {
		return this.underlying.getMemoryStatistic(blockIdsCollector);
	}

	@Override
	public void writeExternal(final ObjectOutput out) throws IOException {
		// The marker travels inside the wrapped dictionary as a stored key and is resolved back to
		// NULL_KEY when read.
		out.writeObject(this.underlying);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
		this.underlying = (IWritableDictionary<Object>) in.readObject();
	}

	@Override
	public String toString() {
		return "Nullable" + this.underlying;
	}

	/** The marker standing for null. */
	private static final class NullKey implements Serializable {
		private static final long serialVersionUID = 1L;

		@Override
		public int hashCode() {
			// Every NullKey has hash 0. equals is not overridden, so matching the marker relies on
			// it staying the one NULL_KEY instance.
			return 0;
		}

		@Override
		public String toString() {
			return "null";
		}

		/**
		 * Java serialization calls this after reading a NullKey and uses its result instead.
		 * Markers read back inside a serialized wrapped dictionary are therefore NULL_KEY itself,
		 * which keeps the == test in read and identity equality working.
		 */
		private Object readResolve() {
			return NULL_KEY;
		}
	}
}
