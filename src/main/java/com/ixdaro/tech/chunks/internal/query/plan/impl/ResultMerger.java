package com.ixdaro.tech.chunks.internal.query.plan.impl;

import com.ixdaro.tech.bitmap.internal.IBitmap;
import com.ixdaro.tech.bitmap.internal.IClearableBitmap;
import com.ixdaro.tech.bitmap.internal.impl.ChunkedBitmap;
import com.ixdaro.tech.core.internal.util.LazyObject;

/** Creates the row bitmaps of query plans and merges them with filters and limits. */
public final class ResultMerger {

	/** Capacity of a bitmap when none is given. */
	public static final int DEFAULT_CAPACITY = 64;

	private ResultMerger() {}

	public static IBitmap createEmptyBitmap() {
		return createEmptyBitmap(DEFAULT_CAPACITY);
	}

	/** An empty bitmap with room for {@code capacity} rows. */
	public static IBitmap createEmptyBitmap(final int capacity) {
		return createClearableBitmap(capacity);
	}

	private static IClearableBitmap createClearableBitmap(final int capacity) {
		return new ChunkedBitmap(capacity);
	}

	/** A bitmap holding one row. */
	public static IBitmap createBitmapAndSet(final int row) {
		final IBitmap bitmap = createEmptyBitmap(row + 1);
		bitmap.set(row);
		return bitmap;
	}

	/** An empty bitmap created on first use. */
	public static LazyObject<IBitmap> createLazyBitmap() {
		return createLazyBitmap(DEFAULT_CAPACITY);
	}

	public static LazyObject<IBitmap> createLazyBitmap(final int capacity) {
		return new LazyObject<>(() -> createEmptyBitmap(capacity));
	}

	/** An empty clearable bitmap created on first use. */
	public static LazyObject<IClearableBitmap> createLazyClearableBitmap() {
		return createLazyClearableBitmap(DEFAULT_CAPACITY);
	}

	public static LazyObject<IClearableBitmap> createLazyClearableBitmap(final int capacity) {
		return new LazyObject<>(() -> createClearableBitmap(capacity));
	}

	/**
	 * The first {@code limit} rows of a bitmap ({@code limit} 0: no limit); the bitmap itself when
	 * it holds no more rows than the limit.
	 */
	public static IBitmap limitRows(final IBitmap rows, final int limit) {
		if (rows == null || limit <= 0 || rows.cardinality() <= limit) {
			return rows;
		}
		final IBitmap result = createEmptyBitmap(rows.getLast() + 1);
		final int[] kept = {0};
		rows.forEachBit(row -> {
			result.set(row);
			return ++kept[0] < limit;
		});
		return result;
	}

	/** The rows also in the filter (all rows when the filter is null), limited to {@code limit}. */
	public static IBitmap mergeWithFilter(final IBitmap rows, final IBitmap filter, final int limit) {
		final IBitmap merged = filter == null ? rows : rows.and(filter);
		return limitRows(merged, limit);
	}
}
