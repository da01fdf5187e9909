package com.ixdaro.tech.dictionaries.private_.impl;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.internal.index.Bits;
import com.ixdaro.tech.core.internal.monitoring.JmxAttribute;
import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;
import com.ixdaro.tech.dictionaries.internal.impl.DictionaryUtil;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Abstract implementation of {@link IWritableDictionary}.
 *
 * @param <K> The type of the keys.
 */
public abstract class AbstractDictionary<K>
	extends AbstractHash
	implements IWritableDictionary<K> {

	/** UID */
	private static final long serialVersionUID = -6277169515624038508L;

	/** The order of the dictionary. */
	protected int order;

	/** The unique identifier of the dictionary. */
	protected final long dictionaryId;

	/**
	 * Protected default constructor for de-serialization purpose.
	 */
	protected AbstractDictionary() {
		// The order is recomputed from the key capacity in readExternal.
		this(16, true);
	}

	/**
	 * Constructor.
	 *
	 * @param initialCapacity Initial capacity.
	 * @param isTransient true if the keys are stored in off heap
	 */
	protected AbstractDictionary(final long initialCapacity, final boolean isTransient) {
		super(initialCapacity, isTransient);
		this.order = computeOrder(initialCapacity);
		this.dictionaryId = ID_GENERATOR.getAsLong();
	}

	@Override
	public boolean supportConcurrentReads() {
		return true;
	}

	@Override
	public boolean supportConcurrentWrites() {
		return false;
	}

	/**
	 * @return The order of the dictionary.
	 */
	@Override
	@JmxAttribute(desc="The order of the dictionary.")
	public int getOrder() {
		this.size();
		return this.order;
	}

	/**
	 * @return The unique identifier of the dictionary.
	 */
	@Override
	@JmxAttribute(desc="The unique identifier of the dictionary.")
	public long getDictionaryId() {
		return this.dictionaryId;
	}



	// Monitoring.
	@Override
	public AMemoryStatistic getMemoryStatistic(IInternalMemoryMonitored.IMemoryCollector blockIdsCollector) {
		return DictionaryUtil
				.createDefaultMemoryStatistics(this)
				.withChild(
						super.getMemoryStatistic(blockIdsCollector)
						.setName("HashTable")
						).build();
	}


	// read/get methods
	@Override
	public int getPosition(final K key) {
		if(key == null&& !this.isNullable()) {
			return -1;
		}

		return this.getPosition(key, this.hashCode(key));
	}

	/**
	 * Returns the position of the given key.<br>
	 * See {@link IDictionary#getPosition(Object)}.
	 * This method is a variant which can be used when the hash key is already known.
	 *
	 * @param key The key.
	 * @param hash The hash associated to the given key.
	 * @return The position of the given key or -1 if the key does not exist in the dictionary.
	 */
	public int getPosition(final K key, final int hash) {
		// local var
		final int size = this.size();
		// The table is captured once, so an expansion during the probe does not change the slots
		// being scanned.
		final HashTable hashTable = this.hashTable;
		final int mask = hashTable.mask();
		// compute index and search for an existing record (only if keys are enabled)
		for (int slot = hash;;slot++){
			// The mask wraps the linear probe back to the start of the table.
			slot &= mask;
			// key already exists
			final int recordedAddress = hashTable.read( slot);
			// -1 marks an empty slot, which ends the probe chain.
			if (recordedAddress == -1){
				// the map does not already contain the key
				return -1;
			}
			// slot cannot store a recordedAdress >= size
			if (recordedAddress >= size) {
				// map writes the slot before setSize, so an address at or beyond the size read
				// earlier is a key not yet published and counts as absent.
				return -1;
			}
			final int recordedHash = this.readHashCode( recordedAddress);
			// Hashes are compared first so equals runs only on likely matches.
			if (recordedHash == hash && this.equals( key, recordedAddress)) {
				return recordedAddress;
			}
		}
	}

	// map & hash methods

	@Override
	public int map(final K key) {
		// compute hash
		return this.map(key, this.hashCode(key));
	}

	/**
	 * See {@link IWritableDictionary#map(Object)}.
	 *
	 * @param key The key to map.
	 * @param hash The initial hashCode of the key.
	 * @return The position corresponding to the given key.
	 */
	protected int map(final K key, final int hash) {
		// compute index and search for an existing record (only if keys are enabled)
		final int currentSize = this.size();
		final HashTable hashTable = this.hashTable;
		final int mask = hashTable.mask();
		for (int slot = hash;;slot++){
			slot &= mask;
			final int recordedAddress = hashTable.read( slot);
			if (recordedAddress == -1) {// free entry
				// check number of keys
				this.expandKeysIfRequired(currentSize);
				// insert if dictionary is half empty
				if (currentSize < hashTable.length()>>1) {
					// store & index the new key
					this.storeKey( currentSize, key, hash);
					// compute index
					hashTable.write( slot, currentSize);
					// Size grows only after the key and its slot are written, so readers never
					// reach a partly stored key.
					this.setSize(currentSize + 1);
					return currentSize;
				}else {
					// resize and retry
					this.hashTable = this.expandHashTable(hashTable);
					// Reached when half the slots are used, for example 16 keys in a 32-slot
					// table. The retry recomputes the hash and probes the larger table.
					return this.map(key);
				}
			}
			final int recordedHash = this.readHashCode( recordedAddress);
			if (recordedHash == hash && this.equals( key, recordedAddress)) {
				return recordedAddress;
			}
		}
	}

	/**
	 * Grow the key table if required.
	 * @param nbKeys the number of keys that must be available.
	 */
	private void expandKeysIfRequired(final int nbKeys) {
		// Key storage must have room for position nbKeys before it is written.
		if (nbKeys >= this.keyCapacity()){
			// At Integer.MAX_VALUE, nbKeys + 1 would overflow.
			if (nbKeys == Integer.MAX_VALUE){
				throw new IxdaRoRuntimeException(
						"Cannot map the key, the maximum key capacity ("
								+ Integer.MAX_VALUE  + ") has already been reached.");
			}
			this.expandKeys(nbKeys + 1);
		}
	}

	@Override
	public int mapDouble(final double value) { throw new UnsupportedOperationException();}
	@Override
	public int mapFloat(final float value) { throw new UnsupportedOperationException();}
	@Override
	public int mapInt(final int value) { throw new UnsupportedOperationException();}
	@Override
	public int mapLong(final long value) { throw new UnsupportedOperationException();}
	@Override
	public double readDouble(final int position) { throw new UnsupportedOperationException();}
	@Override
	public float readFloat(final int position) { throw new UnsupportedOperationException();}
	@Override
	public int readInt(final int position) { throw new UnsupportedOperationException();}
	@Override
	public long readLong(final int position) { throw new UnsupportedOperationException();}
	@Override
	public int getDoublePosition(final double value) { throw new UnsupportedOperationException();}
	@Override
	public int getFloatPosition(final float value) { throw new UnsupportedOperationException();}
	@Override
	public int getIntPosition(final int value) { throw new UnsupportedOperationException();}
	@Override
	public int getLongPosition(final long value) { throw new UnsupportedOperationException();}

	/**
	 * Special method, internally used to optimize puting a key in a store.
	 * Return the position mapped to the given key and it's associated int-hashcode,
	 * packed in a single long value.
	 *
	 * @param key the key to map
	 * @return the hash and the position, packed with {@link Bits#pack}.
	 */
	public long mapAndHash(final K key){

		final int h = this.hashCode(key);
		// The hash is computed once and reused for both the mapping and the packed result.
		return Bits.pack(h, this.map(key, h));
	}
	/**
	 * Compares the given key to the key stored at a given index.
	 *
	 * @param key stored at a different position.
	 * @param pos the position in the key list, to compare against.
	 * @return true if both keys are strictly equal, false otherwise.
	 */
	protected abstract boolean equals(K key, int pos);

	@Override
	public boolean isNullable() {
		return false;
	}

	/**
	 * Configures a given position for a given key store.
	 *
	 * @param pos position.
	 * @param key new key.
	 * @param hash key hashcode.
	 */
	protected abstract void storeKey(final int pos, final K key, final int hash);

	/**
	 * Compute a hash code from given entry, rehashed to be two-powers-safe.
	 *
	 * @param key key to compute hashcode.
	 * @return new hashcode.
	 */
	protected int hashCode(final K key){
		// This is the same mixing as AChristmasDictionary.regularizeHash. A null key throws here.
		int h = key.hashCode();
		h ^= h>>>16;
		h *= 0x85ebca6b;
		h ^= h>>>13;
		h *= 0xc2b2ae0b;
		h ^= h>>>16;
		return h;
	}

	@Override
	public String toString() {
		return this.getType()
				+"["
				+ "size:"  + this.getSize()
				+ ",order:"+ this.getOrder() + "]"
				+ " "
				+ this.getFirstElements();
	}

	@SuppressWarnings("hiding")
    @Override
	public void writeExternal(final ObjectOutput out) throws IOException {
		// Nothing
	}

	@Override
	public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
		// Only the order is restored; key storage is left as it is.
		final int capacity = this.keyCapacity();
		// Update order to match read size.
		this.order = 1;
		// Picks the smallest order of at least 1 with 2^order at or above capacity. For example,
		// capacity 100 gives order 7 (128), and capacity 1 keeps order 1.
		while(1<<this.order < capacity) {
			this.order++;
		}
	}
}
