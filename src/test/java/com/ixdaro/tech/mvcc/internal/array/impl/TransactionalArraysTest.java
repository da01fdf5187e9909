/*
 * Checks the multi-version integer array. A transaction collects writes, and commit turns them
 * into a new version stamped with an epoch. Earlier versions keep their own sizes and values.
 * Squashing hands the discard procedure only the values that no surviving version still holds.
 * Rewriting versions through a VersionRewriteContext moves them to mapped epochs while keeping
 * their values. The epoch helper builds master-branch epochs from bare ids.
 */
package com.ixdaro.tech.mvcc.internal.array.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.ixdaro.database.internal.schema.EpochMapper;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.internal.impl.Epoch;
import com.ixdaro.tech.mvcc.internal.structure.impl.VersionRewriteContext;
import gnu.trove.list.array.TIntArrayList;
import java.util.TreeMap;
import org.junit.jupiter.api.Test;

class TransactionalArraysTest {

	private static IEpoch epoch(final long id) {
		return new Epoch(id, IEpoch.MASTER_BRANCH_NAME, false);
	}

	@Test
	void integerArrayTransactionIsSeenByTheNewVersionOnly() {
		// -1 is the value read at positions that were never written, as the reads of index 5 on
		// initial and index 6 on v1 show.
		final MultiVersionIntegerArray array = new MultiVersionIntegerArray(new ChunkedIntegerArray(4, -1, false));
		final IntegerArrayVersion initial = array.getMostRecentVersion();

		final IntegerArrayTransaction t1 = array.getOrCreateTransaction();
		t1.set(0, 10);
		t1.set(5, 50);
		// The transaction sees its own writes, while the version that existed before it still
		// reads -1.
		assertEquals(50, t1.getValue(5));
		assertEquals(-1, initial.getValue(5));
		final IntegerArrayVersion v1 = array.commit(epoch(1));
		// Commit ends the transaction, so getOrCreateTransaction below starts a new one based on
		// v1.
		assertNull(array.getTransaction());

		final IntegerArrayTransaction t2 = array.getOrCreateTransaction();
		t2.set(0, 11);
		t2.set(6, 60);
		final IntegerArrayVersion v2 = array.commit(epoch(2));

		assertSame(v2, array.getMostRecentVersion());
		// Each version's size is one past the highest index written so far: 0 for initial, 6 for
		// v1 after writing index 5, and 7 for v2 after writing index 6.
		assertEquals(0, initial.size());
		assertEquals(-1, initial.getValue(0));
		assertEquals(6, v1.size());
		assertEquals(10, v1.getValue(0));
		assertEquals(-1, v1.getValue(6));
		assertEquals(7, v2.size());
		assertEquals(11, v2.getValue(0));
		assertEquals(60, v2.getValue(6));
		// t2 did not write index 5, so v2 keeps the 50 set in v1.
		assertEquals(50, v2.getValue(5));
	}

	@Test
	void squashDiscardsTheValuesOnlyTheSquashedVersionsHeld() {
		final MultiVersionIntegerArray array = new MultiVersionIntegerArray(new ChunkedIntegerArray(4, -1, false));
		final TIntArrayList discarded = new TIntArrayList();
		// The discard procedure collects every value that squashing releases.
		array.setDiscardProcedure(value -> discarded.add(value));
		final int[] values = {1, 2, 3};
		final IntegerArrayVersion[] versions = new IntegerArrayVersion[values.length];
		// Three commits write 1, 2 and 3 at index 0 under epochs 1 to 3.
		for (int i = 0; i < values.length; i++) {
			array.getOrCreateTransaction().set(0, values[i]);
			versions[i] = array.commit(epoch(i + 1));
		}

		// Discarding the middle version frees its value 2 only; the versions around keep theirs.
		versions[2].squash(versions[0], null);
		assertEquals(new TIntArrayList(new int[] {2}), discarded);
		assertEquals(1, versions[0].getValue(0));
		assertEquals(3, versions[2].getValue(0));
	}

	@Test
	void rewrittenVersionsKeepTheValuesOfTheirEpochs() {
		final MultiVersionIntegerArray array = new MultiVersionIntegerArray(new ChunkedIntegerArray(4, -1, false));
		array.getOrCreateTransaction().set(0, 1);
		final IntegerArrayVersion v1 = array.commit(epoch(1));
		array.getOrCreateTransaction().set(0, 2);
		final IntegerArrayVersion v2 = array.commit(epoch(2));
		// The map sends v1's epoch to 11 and v2's to 12. EpochMapper applies it when versions are
		// rewritten.
		final TreeMap<IEpoch, IEpoch> epochs = new TreeMap<>();
		epochs.put(v1.getEpoch(), epoch(11));
		epochs.put(v2.getEpoch(), epoch(12));
		final VersionRewriteContext context = new VersionRewriteContext(base -> base, new EpochMapper(epochs));

		// As in a structural update, the most recent version is rewritten first.
		final IntegerArrayVersion r2 = context.getRewrittenVersion(v2);
		final IntegerArrayVersion r1 = context.getRewrittenVersion(v1);

		// The context returns the same rewritten instance when asked again for v2.
		assertSame(r2, context.getRewrittenVersion(v2));
		// v2's epoch 2 maps to 12, and the value written under it is kept.
		assertEquals(12, r2.getEpochId());
		assertEquals(2, r2.getValue(0));
		assertEquals(1, r1.getValue(0));
	}
}
