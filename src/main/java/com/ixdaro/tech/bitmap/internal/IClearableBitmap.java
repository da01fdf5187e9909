package com.ixdaro.tech.bitmap.internal;

/** A bitmap whose bits can be cleared. */
public interface IClearableBitmap extends IBitmap {

	/** Clears a bit. */
	void clear(int bit);

	/** Clears every bit. */
	void clear();
}
