package com.ixdaro.tech.dictionaries.internal.impl;

import com.ixdaro.tech.chunks.api.IAllocationSettings;

import java.util.Arrays;
import java.util.Objects;

/**
 * The concurrent dictionaries of array values (vectors or Java arrays), compared by content.
 *
 * @param <K> the type of the keys
 */
public abstract class AChristmasDictionaryArray<K> extends ChristmasDictionary<K> {

	private static final long serialVersionUID = 1L;

	protected AChristmasDictionaryArray(final IAllocationSettings allocationSettings) {
		// The keys are held on-heap by the inner dictionary: the settings are not used.
	}

	@Override
	protected int hash(final K key) {
		return key instanceof Object[] array ? Arrays.deepHashCode(array) : Arrays.deepHashCode(new Object[] {key});
	}

	@Override
	protected boolean equalsKeys(final K key1, final K key2) {
		return Objects.deepEquals(key1, key2);
	}

	/** Dictionary of int arrays. */
	public static class ChristmasDictionaryIntegerArray extends AChristmasDictionaryArray<Object> {
		private static final long serialVersionUID = 1L;

		public ChristmasDictionaryIntegerArray(final IAllocationSettings allocationSettings) {
			super(allocationSettings);
		}
	}

	/** Dictionary of long arrays. */
	public static class ChristmasDictionaryLongArray extends AChristmasDictionaryArray<Object> {
		private static final long serialVersionUID = 1L;

		public ChristmasDictionaryLongArray(final IAllocationSettings allocationSettings) {
			super(allocationSettings);
		}
	}

	/** Dictionary of float arrays. */
	public static class ChristmasDictionaryFloatArray extends AChristmasDictionaryArray<Object> {
		private static final long serialVersionUID = 1L;

		public ChristmasDictionaryFloatArray(final IAllocationSettings allocationSettings) {
			super(allocationSettings);
		}
	}

	/** Dictionary of double arrays. */
	public static class ChristmasDictionaryDoubleArray extends AChristmasDictionaryArray<Object> {
		private static final long serialVersionUID = 1L;

		public ChristmasDictionaryDoubleArray(final IAllocationSettings allocationSettings) {
			super(allocationSettings);
		}
	}

	/** Dictionary of object arrays. */
	public static class ChristmasDictionaryObjectArray extends AChristmasDictionaryArray<Object> {
		private static final long serialVersionUID = 1L;

		public ChristmasDictionaryObjectArray(final IAllocationSettings allocationSettings) {
			super(allocationSettings);
		}
	}
}
