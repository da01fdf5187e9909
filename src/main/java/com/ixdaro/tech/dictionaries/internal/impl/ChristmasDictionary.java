package com.ixdaro.tech.dictionaries.internal.impl;

import com.ixdaro.tech.chunks.internal.IChunk;
import com.ixdaro.tech.dictionaries.private_.impl.AChristmasDictionary;
import com.ixdaro.tech.dictionaries.private_.impl.InnerChristmasDictionary;

import java.io.IOException;
import java.io.ObjectInput;

/**
 * The concurrent dictionary of objects.
 *
 * @param <K> the type of the keys
 */
public class ChristmasDictionary<K> extends AChristmasDictionary<K> {

	private static final long serialVersionUID = 1L;

	/** Creates an empty dictionary. */
	public ChristmasDictionary() {
		super();
	}

	/**
	 * @param initialCapacity the number of keys expected
	 */
	public ChristmasDictionary(final int initialCapacity) {
		super(initialCapacity, null);
	}

	@Override
	protected InnerChristmasDictionary<K> createInnerDictionary(final int order, final K nullValue) {
		return new InnerChristmasDictionary<>(this, order);
	}

	@Override
	protected void initializeKeyChunk(final IChunk<K> chunk, final K nullValue) {
		// keys are held on-heap by the inner dictionary
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void readAndMapSerializedKeys(
			final ObjectInput in,
			final InnerChristmasDictionary<K> dictionary,
			final int inputSize) throws IOException, ClassNotFoundException {
		for (int p = 0; p < inputSize; p++) {
			final K key = (K) in.readObject();
			dictionary.putAt(p, key, regularizeHash(hash(key)));
		}
	}

	@Override
	public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
		readExternal(in, getNullValue());
	}

	/** The concurrent dictionary of numbers: the primitive reads convert the key. */
	public abstract static class ANumberChristmasDictionary<K extends Number> extends ChristmasDictionary<K> {

		private static final long serialVersionUID = 1L;

		@Override
		public int readInt(final int position) {
			return read(position).intValue();
		}

		@Override
		public long readLong(final int position) {
			return read(position).longValue();
		}

		@Override
		public float readFloat(final int position) {
			return read(position).floatValue();
		}

		@Override
		public double readDouble(final int position) {
			return read(position).doubleValue();
		}
	}

	/** The concurrent dictionary of strings. */
	public static class ChristmasDictionaryString extends ChristmasDictionary<String> {

		private static final long serialVersionUID = 1L;
	}
}
