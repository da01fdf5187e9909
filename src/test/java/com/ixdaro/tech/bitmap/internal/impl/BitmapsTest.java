/*
 * Checks the bitmap types used by the query plans. It covers setting, clearing and iterating a
 * chunked bitmap across chunk boundaries, and the and, or, filter and limit helpers of
 * ResultMerger.
 */
package com.ixdaro.tech.bitmap.internal.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixdaro.tech.bitmap.internal.IBitmap;
import com.ixdaro.tech.bitmap.internal.IBitmapIterator;
import com.ixdaro.tech.bitmap.internal.IClearableBitmap;
import com.ixdaro.tech.chunks.internal.query.plan.impl.ResultMerger;
import com.ixdaro.tech.core.internal.util.LazyObject;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class BitmapsTest {

	/** Set, clear and iterate, across chunk boundaries. */
	@Test
	void setClearIterate() {
		final ChunkedBitmap bitmap = new ChunkedBitmap(1);
		// Places a bit five positions into the fourth chunk, so the bitmap has to span several
		// chunks.
		final int far = 3 * ChunkedBitmap.CHUNK_BITS + 5;
		bitmap.set(3);
		bitmap.set(64);
		bitmap.set(far);
		bitmap.set(70);
		bitmap.clear(64);
		assertTrue(bitmap.get(far));
		assertFalse(bitmap.get(64));
		// Three bits remain: 3, 70 and far, because 64 was cleared.
		assertEquals(3, bitmap.cardinality());
		assertEquals(far, bitmap.getLast());

		final IBitmapIterator it = bitmap.getIterator();
		assertEquals(3, it.next());
		// Jumping to 71 skips 70, and peek shows the next bit, far, without consuming it.
		it.jumpTo(71);
		assertEquals(far, it.peek());
		// Rewinding restarts the iteration at the first set bit, so the full list is read.
		it.rewind();
		final List<Integer> bits = new ArrayList<>();
		while (it.hasNext()) {
			bits.add(it.next());
		}
		assertEquals(List.of(3, 70, far), bits);

		final List<Integer> visited = new ArrayList<>();
		// The callback returns false for bit 70 (70 < 70 is false), so forEachBit stops there and
		// returns false, and far is never visited.
		assertFalse(bitmap.forEachBit(bit -> visited.add(bit) && bit < 70));
		assertEquals(List.of(3, 70), visited);
	}

	/** Combines rows as the query plans do: and, or, filter and limit. */
	@Test
	void combineLikeQueryPlans() {
		// Rows 0 to 69 are set.
		final IBitmap rows = QfsBitmap.createOnesBitmap(70);
		final IBitmap filter = ResultMerger.createBitmapAndSet(5);
		filter.set(69);
		filter.set(100);
		// The and drops 100 because it lies past the 70 ones.
		assertEquals("{5, 69}", rows.and(filter).toString());
		// The or holds the 70 rows plus 100, which makes 71.
		assertEquals(71, rows.or(filter).cardinality());
		// With a limit of 1, only the first matching row, 5, is kept.
		assertEquals("{5}", ResultMerger.mergeWithFilter(rows, filter, 1).toString());
		// A null second bitmap with limit 0 keeps the three filter rows, and a limit of 5 cuts
		// none of them.
		assertEquals(3, ResultMerger.limitRows(ResultMerger.mergeWithFilter(filter, null, 0), 5).cardinality());
		// A limit of 0 returns the very same bitmap instance.
		assertSame(filter, ResultMerger.limitRows(filter, 0));

		final LazyObject<IClearableBitmap> lazy = ResultMerger.createLazyClearableBitmap();
		lazy.get().set(2);
		lazy.get().clear();
		// After clear, the bitmap is empty and getLast reports -1 for "no bit".
		assertTrue(lazy.getValue().isEmpty());
		assertEquals(-1, lazy.getValue().getLast());
	}
}
