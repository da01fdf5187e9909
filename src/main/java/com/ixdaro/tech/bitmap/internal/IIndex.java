package com.ixdaro.tech.bitmap.internal;

import java.util.function.Supplier;

/** Index from a key position to the rows holding it. */
public interface IIndex {

	/** The rows of a key, or null when it has none. */
	IBitmap getValues(int key);

	/** Sets the rows of a key into a bitmap taken from the supplier (only when it has rows). */
	void fetchValues(int key, Supplier<IClearableBitmap> result);

	/** Sets the rows of each key into the bitmap(s) from the supplier; unknown keys (-1) are skipped. */
	default void fetchValues(int[] keys, Supplier<IClearableBitmap> result) {
		for (final int key : keys) {
			if (key != -1) {
				fetchValues(key, result);
			}
		}
	}
}
