/*
 * Provides the queries and set operations shared by bitmap kinds, built on a subclass's nextSetBit
 * scan plus its get and set. Counting, finding the last bit, visiting and printing each walk the
 * set bits from 0 upward. The or and and operations build their result with newEmpty and set its
 * bits one at a time. The iterator keeps only the next bit and calls nextSetBit at each step, so
 * it sees changes made to the bitmap during iteration.
 */
package com.ixdaro.tech.bitmap.internal.impl;

import com.ixdaro.tech.bitmap.internal.IBitmap;
import com.ixdaro.tech.bitmap.internal.IBitmapIterator;
import com.ixdaro.tech.bitmap.internal.IClearableBitmap;
import com.ixdaro.tech.bitmap.internal.IMatchProcedure;

import java.util.NoSuchElementException;

/** Base of the bitmaps: everything is derived from {@link #nextSetBit(int)} and the bit accesses. */
public abstract class ABitmap implements IClearableBitmap {

	/** The first set bit greater than or equal to {@code from}, or -1. */
	public abstract int nextSetBit(int from);

	/** A new empty bitmap of the same kind, able to hold bits below {@code capacity}. */
	protected abstract ABitmap newEmpty(int capacity);

	@Override
	public int cardinality() {
		int n = 0;
		for (int bit = nextSetBit(0); bit >= 0; bit = nextSetBit(bit + 1)) {
			n++;
		}
		return n;
	}

	@Override
	public boolean isEmpty() {
		return nextSetBit(0) < 0;
	}

	@Override
	public int getLast() {
		int last = -1;
		for (int bit = nextSetBit(0); bit >= 0; bit = nextSetBit(bit + 1)) {
			last = bit;
		}
		return last;
	}

	@Override
	public boolean forEachBit(final IMatchProcedure procedure) {
		for (int bit = nextSetBit(0); bit >= 0; bit = nextSetBit(bit + 1)) {
			if (!procedure.match(bit)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public IBitmap or(final IBitmap other) {
		// The result is sized one past the larger last bit so both inputs fit. Last bits 5 and 70
		// give capacity 71, and two empty bitmaps give capacity 0.
		final ABitmap result = newEmpty(Math.max(getLast(), other.getLast()) + 1);
		forEachBit(bit -> {
			result.set(bit);
			return true;
		});
		other.forEachBit(bit -> {
			result.set(bit);
			return true;
		});
		return result;
	}

	@Override
	public IBitmap and(final IBitmap other) {
		// Only bits of this bitmap can be in the intersection, so its last bit bounds the
		// capacity, and the other bitmap is only probed with get.
		final ABitmap result = newEmpty(getLast() + 1);
		forEachBit(bit -> {
			if (other.get(bit)) {
				result.set(bit);
			}
			return true;
		});
		return result;
	}

	@Override
	public IBitmapIterator getIterator() {
		return new Iterator();
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("{");
		forEachBit(bit -> {
			// A separator is added only once something follows the opening brace, so bits 1 and 4
			// print as {1, 4}.
			sb.append(sb.length() > 1 ? ", " : "").append(bit);
			return true;
		});
		return sb.append('}').toString();
	}

	/** Iterator over the set bits, reading the bitmap as it goes. */
	protected class Iterator implements IBitmapIterator {

		/**
		 * The iterator starts on the first set bit; -1 means no bit is left.
		 */
		private int next = nextSetBit(0);

		@Override
		public boolean hasNext() {
			return this.next >= 0;
		}

		@Override
		public int next() {
			if (this.next < 0) {
				throw new NoSuchElementException();
			}
			final int bit = this.next;
			this.next = nextSetBit(bit + 1);
			return bit;
		}

		@Override
		public int peek() {
			if (this.next < 0) {
				throw new NoSuchElementException();
			}
			return this.next;
		}

		@Override
		public void rewind() {
			this.next = nextSetBit(0);
		}

		@Override
		public void jumpTo(final int bit) {
			// Only moves forward. A target at or before the current bit, or an exhausted iterator,
			// leaves the position unchanged. With next at 3, jumpTo(10) moves to the first set bit
			// at or after 10, while jumpTo(2) stays at 3.
			if (this.next >= 0 && this.next < bit) {
				this.next = nextSetBit(bit);
			}
		}
	}
}
