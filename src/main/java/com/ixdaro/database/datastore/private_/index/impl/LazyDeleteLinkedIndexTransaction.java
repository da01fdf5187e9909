package com.ixdaro.database.datastore.private_.index.impl;

import com.ixdaro.database.datastore.private_.index.IIndexTransaction;
import com.ixdaro.tech.bitmap.internal.IBitmap;
import com.ixdaro.tech.bitmap.internal.IClearableBitmap;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.internal.array.impl.IntegerArrayTransaction;

import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.util.function.Supplier;

import lombok.Getter;

/**
 * Transaction on a <tt>{@link LazyDeleteLinkedIndexBase}</tt>.
 * Gather the modification applied to the linked index.
 *
 *
 * @see LazyDeleteLinkedIndexBase
 */
public class LazyDeleteLinkedIndexTransaction implements IIndexTransaction {

	/** The index on which to apply the transaction */
	@Getter
	protected final LazyDeleteLinkedIndexBase base;

	/**
	 * A forked array that is used to request the head for each key.
	 * Its values is the position in forked array of a recent value for the key.
	 * It is initially forked from the mapping array of the original index.
	 */
	protected final IntegerArrayTransaction keyMappingTransaction;

	/**
	 * A forked array that links each row to the previous row of the same key.
	 * Removed rows are kept in the chain and marked as deleted.
	 * At the beginning, it is forked from the linked index of the original index.
	 * New associations are saved in this array.
	 */
	protected final IntegerArrayTransaction linkedIndexTransaction;

	/** Set of keys from which rows have been removed by this tx. */
	protected final TIntSet affectedKeys = new TIntHashSet();

	/**
	 * Constructor of {@code LazyDeleteLinkedIndexTransaction}
	 *
	 * @param base forked index used for this transaction
	 * @param keyMappingTransaction       forked {@code keyMapping}
	 * @param linkedIndexTransaction forked {@code linkedIndex}
	 */
	public LazyDeleteLinkedIndexTransaction(
			final LazyDeleteLinkedIndexBase base,
			final IntegerArrayTransaction keyMappingTransaction,
			final  IntegerArrayTransaction linkedIndexTransaction
	) {
		this.base = base;
		this.keyMappingTransaction = keyMappingTransaction;
		this.linkedIndexTransaction = linkedIndexTransaction;
	}

	@Override
	public boolean isEmpty() {
		// Empty only when neither forked array has been written.
		return keyMappingTransaction.isEmpty() && linkedIndexTransaction.isEmpty();
	}

	@Override
	public void index(final int key, final int row) {
		final int lastRow = keyMappingTransaction.getValue(key);

		// MAX_VALUE in the key mapping means the key has no head yet in this transaction or its
		// base.
		if (lastRow == Integer.MAX_VALUE) {
			// First time we add rows for this key value before commit.
			// rows[row] = row as we currently test the approximation of having at most
			// 1 element in the list.
			// This way we save one number and a bit of computation time.
			keyMappingTransaction.set(key, row);

			// If the consumer of the index finds [Integer.MAX_VALUE] then all rows are filtered out,
			// which is what we want as the `size` method loops from 0 to size exclusive.
			linkedIndexTransaction.set(row, row);
		} else {
			// Here we use the assumption that addition / forks are done with increasing `row`s.
			// Since it's kind of a undocumented API for an array of integers we should not do that
			// but it's a pretty safe assumption.
			// Note that if it's wrong we will see a performance impact, but no functional one.

			/*
			 * Now we add the new row (which is by definition bigger than all the ones we've seen so far)
			 * We will have that:
			 * a) the row needs to be added before the first value
			 * b) (rare case) the array has already been shuffled and has an existing value slightly
			 * higher than the one we want to insert
			 */
			if (row <= lastRow) {
				// Walks the chain from the head toward lower rows until the next link is below row
				// or is the tail's self link. Example: with chain 9→5→2 (2 links to itself) and
				// row 4, the walk moves to 5, then stops because 2 < 4. It then sets 5→4 and 4→2.
				int currentRow = lastRow;
				int prevValue;
				int prevRow;
				do {
					prevValue = linkedIndexTransaction.getValue(currentRow);
					prevRow = LazyDeleteLinkedIndexBase.unmask(prevValue);
					// A row linking to itself marks the end of the chain.
					if (prevRow != currentRow && prevRow >= row) {
						currentRow = prevRow;
					} else {
						break;
					}
				} while (true);

				if (prevRow == currentRow) {
					// Reached the end of the chain: the row becomes its new tail
					if (row == currentRow) {
						// The tail is the row itself, so a plain self link replaces its masked
						// value.
						linkedIndexTransaction.set(row, row);
					} else {
						// changeMasked keeps the flag bits of the old link and only swaps its
						// target.
						linkedIndexTransaction.set(currentRow, LazyDeleteLinkedIndexBase.changeMasked(prevValue, row));
						linkedIndexTransaction.set(row, row);
					}
				} else if (row != currentRow) {
					// Splices row between currentRow and prevRow, keeping currentRow's flags.
					linkedIndexTransaction.set(currentRow, LazyDeleteLinkedIndexBase.changeMasked(prevValue, row));
					linkedIndexTransaction.set(row, prevRow);
				} else {
					// Reached only when row is already in the chain and marked deleted; the write
					// restores its link without the mark.
					assert !LazyDeleteLinkedIndexBase.isValid(prevValue);
					// This is added to handle a rare case where two consecutive rows are removed
					// and one tries to reindex the first one after the second has been removed
					// As the second row has been removed its updated position is lower than the first one
					linkedIndexTransaction.set(currentRow, prevRow);
				}
			} else {
				// A row above the current head becomes the new head and links to the old one.
				keyMappingTransaction.set(key, row);
				// Here the addition is way easier - we can just use them as previous indices!
				linkedIndexTransaction.set(row, lastRow);
			}
		}
	}

	/**
	 * Relinks the entire linked list, creating a clean one.
	 */
	protected void relink() {
		affectedKeys.forEach(key -> {
			// Each key's chain is rebuilt under its own fence, which is released even if relink
			// throws.
			final Object fence = LazyDeleteLinkedIndexBase.acquireFence();
			try {
				final int lastValue = LazyDeleteLinkedIndexBase.relink(linkedIndexTransaction,
						keyMappingTransaction.getValue(key));
				// relink returns the chain's new head, which may differ once deleted rows are
				// dropped.
				keyMappingTransaction.set(key, lastValue);
				// Returning true keeps the Trove iteration going over all affected keys.
				return true;
			} finally {
				LazyDeleteLinkedIndexBase.releaseFence(fence);
			}
		});
	}

	@Override
	public void remove(final int key, final int row) {
		// Only the row's link is marked. The key is recorded so prepareCommit rebuilds its chain
		// once, rather than on every remove.
		remove(row);
		affectedKeys.add(key);
	}

	/**
	 * Does a lazy removal
	 * @param row the row that has been removed from the base
	 */
	protected void remove(final int row) {
		// Keep the row in the list but mark it as removed
		final int old = linkedIndexTransaction.getValue(row);
		// The row stays linked so rows below it remain reachable until relink.
		linkedIndexTransaction.set(row, LazyDeleteLinkedIndexBase.markDeleted(old));
	}

	@Override
	public IBitmap getValues(final int key) {
		final Object f = LazyDeleteLinkedIndexBase.acquireFence();
		try {
			return LazyDeleteLinkedIndexBase.getValues(linkedIndexTransaction, keyMappingTransaction, key);
		} finally {
			LazyDeleteLinkedIndexBase.releaseFence(f);
		}
	}

	@Override
	public void fetchValues(final int key, final Supplier<IClearableBitmap> bitmap) {
		final Object f = LazyDeleteLinkedIndexBase.acquireFence();
		try {
			LazyDeleteLinkedIndexBase.fetchValues(linkedIndexTransaction, keyMappingTransaction, key, bitmap);
		} finally {
			LazyDeleteLinkedIndexBase.releaseFence(f);
		}
	}

	@Override
	public void prepareCommit(IEpoch epoch) {
		// Deleted rows are unlinked from their chains here, before commit.
		relink();
	}

	@Override
	public void commit(IEpoch epoch) {}

	@Override
	public void rollback() {}

	@Override
	public void drop() {
		// Clean up
		// TODO throw an error if there is an attempt to call one of the other methods after dropping
		keyMappingTransaction.reset();
		linkedIndexTransaction.reset();
	}
}
