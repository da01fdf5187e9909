package com.ixdaro.tech.dictionaries.private_.impl;

import com.ixdaro.tech.chunks.internal.IChunk;
import com.ixdaro.tech.chunks.internal.IChunkAllocator;
import com.ixdaro.tech.chunks.internal.impl.Chunks;
import com.ixdaro.tech.chunks.internal.pool.impl.ATasksPerNumaNode;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.internal.monitoring.JmxAttribute;
import com.ixdaro.tech.core.internal.util.UnsafeUtil;
import com.ixdaro.tech.dictionaries.internal.IConcurrentDictionary;
import com.ixdaro.tech.dictionaries.internal.impl.DictionaryUtil;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Public implementation of {@link IDictionary}.
 *
 * @param <K> The type of the stored keys.
 */
public abstract class AChristmasDictionary<K>
    implements
    IConcurrentDictionary<K>, Externalizable {

	/** Serial UID */
	private static final long serialVersionUID = 50800L;
	/** Message when trying to map the null value. */
	protected static final String CANNOT_MAP_NULL_VALUE_MESSAGE = "Cannot map the null value: ";

	/** The unique identifier of the dictionary. */
	protected final long dictionaryId;

	/** Padding P0 */
	protected volatile int paddingP0;

	/** Padding P1 */
	protected volatile int paddingP1;

	/** Padding P2 */
	protected volatile int paddingP2;

	/** Padding P3 */
	protected volatile int paddingP3;

	/** Padding P4 */
	protected volatile int paddingP4;

	/** Padding P5 */
	protected volatile int paddingP5;

	/** Padding P6 */
	protected volatile int paddingP6;

	/** Padding P7 */
	protected volatile int paddingP7;

	/** Padding P8 */
	protected volatile int paddingP8;

	/** Padding P9 */
	protected volatile int paddingP9;

	/** Padding P10 */
	protected volatile int paddingP10;

	/** Padding P11 */
	protected volatile int paddingP11;

	/** Padding P12 */
	protected volatile int paddingP12;

	/** Padding P13 */
	protected volatile int paddingP13;

	/** Padding P14 */
	protected volatile int paddingP14;

	/** Padding P15 */
	protected volatile int paddingP15;

	/** Size of the dictionary. */
	protected volatile int size;

	/** Padding Q0 */
	protected volatile int paddingQ0;

	/** Padding Q1 */
	protected volatile int paddingQ1;

	/** Padding Q2 */
	protected volatile int paddingQ2;

	/** Padding Q3 */
	protected volatile int paddingQ3;

	/** Padding Q4 */
	protected volatile int paddingQ4;

	/** Padding Q5 */
	protected volatile int paddingQ5;

	/** Padding Q6 */
	protected volatile int paddingQ6;

	/** Padding Q7 */
	protected volatile int paddingQ7;

	/** Padding Q8 */
	protected volatile int paddingQ8;

	/** Padding Q9 */
	protected volatile int paddingQ9;

	/** Padding Q10 */
	protected volatile int paddingQ10;

	/** Padding Q11 */
	protected volatile int paddingQ11;

	/** Padding Q12 */
	protected volatile int paddingQ12;

	/** Padding Q13 */
	protected volatile int paddingQ13;

	/** Padding Q14 */
	protected volatile int paddingQ14;

	/** Padding Q15 */
	protected volatile int paddingQ15;

	/** Padding R0 */
	protected volatile int paddingR0;

	/** Padding R1 */
	protected volatile int paddingR1;

	/** Padding R2 */
	protected volatile int paddingR2;

	/** Padding R3 */
	protected volatile int paddingR3;

	/** Padding R4 */
	protected volatile int paddingR4;

	/** Padding R5 */
	protected volatile int paddingR5;

	/** Padding R6 */
	protected volatile int paddingR6;

	/** Padding R7 */
	protected volatile int paddingR7;

	/** Padding R8 */
	protected volatile int paddingR8;

	/** Padding R9 */
	protected volatile int paddingR9;

	/** Padding R10 */
	protected volatile int paddingR10;

	/** Padding R11 */
	protected volatile int paddingR11;

	/** Padding R12 */
	protected volatile int paddingR12;

	/** Padding R13 */
	protected volatile int paddingR13;

	/** Padding R14 */
	protected volatile int paddingR14;

	/** Padding R15 */
	protected volatile int paddingR15;

	/** The main dictionary storing the keys positions. */
	protected volatile InnerChristmasDictionary<K> dictionary;

	/** The resize action. */
	protected volatile ChristmasDictionaryResizeAction<K> resizeAction;

	/** Chunk allocator to use. */
	protected IChunkAllocator allocator;

	/**
	 * Constructor.
	 */
	protected AChristmasDictionary() {
		// Default capacity 16 and no null value.
		this(16, null);
	}

	/**
	 * Constructor.
	 *
	 * @param initialCapacity The initial capacity of the dictionary.
	 * @param nullValue The value to use for null value, can be null.
	 */
	protected AChristmasDictionary(final int initialCapacity, K nullValue) {
		this(initialCapacity, nullValue, Chunks.allocator(false));
	}

	/**
	 * Constructor.
	 *
	 * @param initialCapacity The initial capacity of the dictionary.
	 * @param nullValue The value to use for null value, can be null.
	 * @param allocator The allocator to use when instantiating the chunks.
	 */
	protected AChristmasDictionary(final int initialCapacity, K nullValue, final IChunkAllocator allocator) {
		this.allocator = allocator;
		this.resizeAction = null;
		// The inner dictionary is sized by an order derived from the capacity, not by the raw
		// capacity.
		this.dictionary = createInnerDictionary(UnsafeUtil.getOrder(initialCapacity), nullValue);
		this.dictionaryId = ID_GENERATOR.getAsLong();
	}

	/**
	 * Creates the inner dictionary to use.
	 *
	 * @param order The order of the dictionary to be created. Positive.
	 * @param nullValue The value to use for null value, can be null.
	 * @return the created inner dictionary.
	 */
	protected abstract InnerChristmasDictionary<K> createInnerDictionary(final int order, K nullValue);

	/**
	 * Used when clear and performOrCreateResizeAction build a new inner dictionary. Here it always
	 * returns null.
	 */
	public K getNullValue() {
		return null;
	}

	@Override
	public int size() {
		return size;
	}

	@Override
	public synchronized void clear(){
		// Size is reset first so that a concurrent resize still on the old dictionary fails its
		// size check and throws rather than mapping keys into it.
		this.size = 0;
		final ChristmasDictionaryResizeAction<K> action = this.resizeAction;
		if(action!=null) {
			// The running resize is cancelled before the dictionary is replaced.
			action.cancel();
		}
		this.resizeAction = null;
		// Same starting order as the default constructor.
		this.dictionary = createInnerDictionary(UnsafeUtil.getOrder(16), getNullValue());
	}

	@Override
	public boolean isNullable(){
		return false;
	}

	@Override
	public void destroy() {
		this.dictionary.destroy();
	}

	@Override
	public ATasksPerNumaNode compress(final boolean destroyOnly) {
		return this.dictionary.compress(destroyOnly);
	}

	/**
	 * De-serialization mechanism.
	 *
	 * @param in The data source.
	 * @param nullValue The value to use for null value, can be null.
	 * @throws IOException when an error occurs during the de-serialization.
	 * @throws ClassNotFoundException when an error occurs during the de-serialization.
	 */
	public void readExternal(final ObjectInput in, K nullValue) throws IOException, ClassNotFoundException {
		// Allocator.
		final boolean isTransient = in.readBoolean();
		// Restores the allocator kind from the flag written first by writeExternal.
		this.allocator = Chunks.allocator(isTransient);
		// Size.
		final int inputSize = in.readInt();
		// Get the dictionary.
		InnerChristmasDictionary<K> dic;
		// An empty stream still gets the default order of 16.
		if(inputSize>0) {
			dic = createInnerDictionary(UnsafeUtil.getOrder(inputSize), nullValue);
		}
		else {
			dic = createInnerDictionary(UnsafeUtil.getOrder(16), nullValue);
		}
		// Insert all keys.
		if(inputSize>0) {
			// Keys are present in the stream only when the size is non-zero, matching
			// writeExternal.
			this.readAndMapSerializedKeys(in, dic, inputSize);
		}
		// The dictionary and its size are published only after every key has been mapped.
		this.dictionary = dic;
		this.size = inputSize;
	}

	/**
	 * De-serializes the keys and maps them in the dictionary.
	 *
	 * @param in The input from where the data are read.
	 * @param dictionary The dictionary to be filled.
	 * @param inputSize The number of keys to be read and mapped.
	 * @throws IOException when an error occurs during the read.
	 * @throws ClassNotFoundException when an error occurs during the read.
	 */
	protected abstract void readAndMapSerializedKeys(ObjectInput in, InnerChristmasDictionary<K> dictionary, final int inputSize)
			throws IOException, ClassNotFoundException;

	@Override
	public void writeExternal(final ObjectOutput out) throws IOException {
		// Whether the allocator is the transient one.
		out.writeBoolean(this.allocator.getTransientAllocator() == this.allocator);
		// Size
		final int mySize = this.size;
		out.writeInt(mySize);
		// Keys.
		if(mySize!=0) {
			// Nothing follows the size when it is zero, so the reader must not read any keys.
			this.dictionary.writeSerializedKeys(out);
		}
	}

	// Keys.
	/**
	 * Checks that the two provided keys are equal.
	 *
	 * @param key1 The first key.
	 * @param key2 The key stored in the dictionary.
	 * @return True if the keys are equal, and false otherwise.
	 */
	protected boolean equalsKeys(final K key1, final K key2) {
		// key1 must not be null, or this throws NullPointerException. getPosition rejects null
		// before reaching here.
		return key1.equals(key2);
	}

	/**
	 * Computes the hash for the given key.
	 *
	 * @param key The key.
	 * @return The corresponding hash.
	 */
	protected int hash(final K key) {
		return key.hashCode();
	}

	/**
	 * Computes the hash for a long value.
	 *
	 * @param key The key.
	 * @return The corresponding hash.
	 */
	protected int hashLong(final long key) {
		// Folds the high 32 bits onto the low ones, the same formula as Long.hashCode.
		return (int) (key ^ (key >>> 32));
	}

	/**
	 * Computes the hash for a double value.
	 *
	 * @param key The key.
	 * @return The corresponding hash.
	 */
	protected int hashDouble(final double key) {
		// Uses the bit pattern of the double, so all NaNs hash alike while 0.0 and -0.0 differ.
		return Double.valueOf(key).hashCode();
	}
	/**
	 * Computes the hash for a float value.
	 *
	 * @param key The key.
	 * @return The corresponding hash.
	 */
	protected int hashFloat(final float key) {
		// Uses the bit pattern of the float, so all NaNs hash alike while 0.0f and -0.0f differ.
		return Float.valueOf(key).hashCode();
	}

	/**
	 * Hash function that rehashes the hashcode to be two-powers-safe.
	 *
	 * @param h Input hashcode to be rehashed.
	 * @return The rehashed value, that will always be different between two powers.
	 */
	public static final int regularizeHash(int h) {
		// These are the MurmurHash3 32-bit finalizer steps. They spread high bits into the low
		// ones, so a power-of-two mask still sees every input bit.
		h ^= h >>> 16;
		h *= 0x85ebca6b;
		h ^= h >>> 13;
		h *= 0xc2b2ae0b;
		h ^= h >>> 16;
		return h;
	}

	/**
	 * @param val The value to read the hash from.
	 * @return the stored hash.
	 */
	protected int getHash(final long val) {
		return InnerChristmasDictionary.getHash(val);
	}

	/**
	 * Initializes the null value in the given chunk.
	 *
	 * @param chunk The chunk in which the null value is initialized.
	 * @param nullValue The value to be contained in the chunk.
	 */
	protected abstract void initializeKeyChunk(IChunk<K> chunk, K nullValue);

	@Override
	public long map(final K key, IDictionaryAction<K> mappingAction, IDictionaryAction<K> existingKeyAction) {
		// Hash.
		final int h = regularizeHash(hash(key));
		// Insert the key.
		return this.dictionary.mapObject(key, h, mappingAction, existingKeyAction);
	}

	@Override
	public int map(final K key) {
		// The long result is narrowed to int, keeping only its low 32 bits.
		return (int) this.map(key, null, null);
	}

	@Override
	public int mapDouble(final double key) { throw new UnsupportedOperationException();}

	@Override
	public int mapFloat(final float key) { throw new UnsupportedOperationException();}

	@Override
	public int mapInt(final int key) { throw new UnsupportedOperationException();}

	@Override
	public int mapLong(final long key) { throw new UnsupportedOperationException();}

	@Override
	public K read(final int position) {
		// The assertion is only checked when assertions are enabled.
		assert position >= 0 : "Position must not be a negative integer";
		return this.dictionary.readObject(position);
	}

	@Override
	public double readDouble(final int position) {throw new UnsupportedOperationException();}

	@Override
	public float readFloat(final int position) {throw new UnsupportedOperationException();}

	@Override
	public int readInt(final int position) {throw new UnsupportedOperationException();}

	@Override
	public long readLong(final int position) {throw new UnsupportedOperationException();}

	@Override
	public int getPosition(final K key) {
		// Null is never mapped here (isNullable is false), and hash(null) would throw.
		if(key==null) {
			return -1;
		}
		// The hash.
		final int h = regularizeHash(hash(key));
		// Read the position.
		return this.dictionary.getObjectPosition(key, h);
	}

	@Override
	public int getDoublePosition(final double key) {throw new UnsupportedOperationException();}

	@Override
	public int getFloatPosition(final float key) {throw new UnsupportedOperationException();}

	@Override
	public int getIntPosition(final int key) {throw new UnsupportedOperationException();}

	@Override
	public int getLongPosition(final long key) {throw new UnsupportedOperationException();}

	// Resizing methods.

	/**
	 * Hook called each time a put is made.
	 * @param originalDictionary The dictionary before the put, that must be the current one for the resize to continue.
	 * @return The new dictionary to use, as the current dictionary if no resize is being made.
	 */
	protected InnerChristmasDictionary<K> resize(final InnerChristmasDictionary<K> originalDictionary) {
		// While the dictionary which called this method is the current one, manage the resize action.
		while(true) {
			// The volatile field is read once per pass so both checks see the same dictionary.
			final InnerChristmasDictionary<K> currentDictionary = this.dictionary;
			if(currentDictionary!=originalDictionary) {
				// The dictionary has been replaced: a larger one means it was resized, otherwise it was cleared.
				if(currentDictionary.order <= originalDictionary.order) {
					throw new IllegalStateException(
							"The dictionary that you are attempting to resize has most likely "
									+ "been cleared meanwhile. We therefore stop here because mapping "
									+ "keys would corrupt the dictionary. Ensure you do not "
									+ "attempt to modify the dictionary while clearing it.");
				}
				// The caller continues its put on the returned, newer dictionary.
				return currentDictionary;
			}
			// Below the resize load while still being the current dictionary: it has been cleared concurrently.
			if (this.size < (1<<currentDictionary.order)) {
				throw new IllegalStateException(
						"The dictionary that you are attempting to resize has most likely "
								+ "been cleared meanwhile. We therefore stop here because mapping "
								+ "keys would corrupt the dictionary. Ensure you do not "
								+ "attempt to modify the dictionary while clearing it.");
			}

			// Here it is the original dictionary, and it is larger than strictly half the original dictionary, so it must be resized.
			this.manageResizeAction(originalDictionary);
		}
	}

	/**
	 * Manages the current resize action, creates a new one if necessary
	 * @param originalDictionary The dictionary which requires the resize.
	 */
	private void manageResizeAction(final InnerChristmasDictionary<K> originalDictionary) {
		// If no resize is running, try to start one under the lock.
		if(this.resizeAction==null) {
			// Try to get the lock.
			synchronized (this) {
				// Resize is currently not running. We are the only on to lock, because this is the only place where modifications to resizeAction take place.
				if(this.resizeAction==null) {
					// Skip if the current dictionary is already larger than the one requiring the resize.
					if(originalDictionary.order>=this.dictionary.order) {
						// Holding the lock and rechecking resizeAction means at most one resize is
						// started at a time.
						this.performOrCreateResizeAction(this.dictionary);
					}
				}
			}
		}

		// Help complete the running resize action.
		final ChristmasDictionaryResizeAction<K> action = this.resizeAction;
		// A local copy is used because completeResizeAction may null the field between the check
		// and the call.
		if (action != null) {
			// Threads that need the resize help finish it instead of waiting on the lock.
			action.helpComplete();
		}
	}

	/**
	 * Assumes that the lock has been obtained.
	 *
	 * @param dictionary The dictionary to resize.
	 */
	protected void performOrCreateResizeAction(final InnerChristmasDictionary<K> dictionary) {
		// Each resize raises the order by one, doubling the capacity, for example from 2^10 to
		// 2^11.
		final int originalOrder = dictionary.order;
		final int newOrder = originalOrder + 1;
		final InnerChristmasDictionary<K> resizedDictionary = this.createInnerDictionary(newOrder, getNullValue());
		// Determine whether to resize in parallel.
		if(ChristmasDictionaryResizeAction.useParallelResizing(originalOrder)==false) {
			// For orders too small for parallel resizing, rehashing runs on this thread while the
			// lock is held.
			resizedDictionary.rehash(dictionary);
			// Complete the action immediately.
			this.completeResizeAction(resizedDictionary);
		}
		else {
			// When the parallel action finishes, it calls completeResizeAction to install the new
			// dictionary.
			this.resizeAction = new ChristmasDictionaryResizeAction<>(dictionary, resizedDictionary, newOrder, this::completeResizeAction);
		}
	}

	/**
	 * Completes a resize operation, may be called from the helpComplete method of the resize action.
	 *
	 * @param resizedDictionary The resized dictionary.
	 */
	protected void completeResizeAction(final InnerChristmasDictionary<K> resizedDictionary) {
		// Keys are expanded from the current dictionary before the new one becomes visible.
		resizedDictionary.expandKeys(this.dictionary);
		this.dictionary = resizedDictionary;
		// Cleared only after the new dictionary is published, so a thread seeing no action also
		// sees the larger dictionary.
		this.resizeAction = null;
	}

	/** Offset of the size field for CAS operations. */
	protected static final long SIZE_OFFSET =
			UnsafeUtil.getFieldOffset(AChristmasDictionary.class, "size");

	/**
	 * Tries to safely increment the size of the dictionary.
	 *
	 * @param dic The dictionary to increment.
	 * @param currentSize The current size, in memory.
	 * @return True if the size could be incremented.
	 */
	protected static boolean tryIncrementSize(final AChristmasDictionary<?> dic, final int currentSize) {
		// At Integer.MAX_VALUE, adding one wraps to a negative value, which is reported instead of
		// stored.
		final int newSize = currentSize + 1;
		if (newSize < 0) {
			throw new IxdaRoRuntimeException(
					"The dictionary "
							+ dic
							+ " has reached it's maximum size. "
							+ "No more values can be added to it. To prevent this from "
							+ "happening please split your high cardinality fields in several fields,"
							+ " or reuse their values."
					);
		}
		// Returns false when another thread changed size after currentSize was read.
		return UnsafeUtil.compareAndSwapInt(dic, SIZE_OFFSET, currentSize, newSize);
	}

	@Override
	public AMemoryStatistic getMemoryStatistic(
			final IInternalMemoryMonitored.IMemoryCollector blockIdsCollector) {
		return DictionaryUtil
				.createDefaultMemoryStatistics(this)
				.withChild(this.dictionary.getMemoryStatistic(blockIdsCollector).setName("InnerDictionary"))
				.build();
	}

	/**
	 * @return The order of the dictionary.
	 */
	@JmxAttribute(desc="The order of the dictionary.")
	@Override
	public int getOrder() {
		// Reads the volatile dictionary, so the value can change during a concurrent resize.
		return this.dictionary.order;
	}

	/**
	 * @return The dictionary's unique id.
	 */
	@Override
	@JmxAttribute(desc="The unique identifier of the dictionary.")
	public long getDictionaryId() {
		return this.dictionaryId;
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
}
