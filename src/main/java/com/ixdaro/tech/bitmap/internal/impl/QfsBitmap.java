package com.ixdaro.tech.bitmap.internal.impl;

import com.ixdaro.tech.bitmap.internal.IBitmap;

/** Word-array bitmap with factories of filled bitmaps. */
public class QfsBitmap extends Bitmap {

	/** An empty bitmap. */
	public QfsBitmap() {
		this(64);
	}

	public QfsBitmap(final int capacity) {
		super(capacity);
	}

	/** A bitmap whose bits 0 to {@code size - 1} are set. */
	public static IBitmap createOnesBitmap(final int size) {
		final QfsBitmap bitmap = new QfsBitmap(size);
		for (int i = 0; i < size >>> 6; i++) {
			bitmap.words[i] = -1L;
		}
		for (int bit = size & ~63; bit < size; bit++) {
			bitmap.set(bit);
		}
		return bitmap;
	}

	@Override
	protected ABitmap newEmpty(final int capacity) {
		return new QfsBitmap(capacity);
	}
}
