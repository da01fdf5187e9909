/*
 * Checks EpochManager and the version histories it creates. Each commit records a version under a
 * new epoch and then notifies the manager, which discards versions no longer needed and squashes
 * the survivors over the gaps, unless an epoch is marked. The branch tests show that a new branch
 * forks from a live parent and reads the parent's version until its own first commit, and that
 * releasing a branch discards its versions. A history can only be created after start.
 */
package com.ixdaro.tech.mvcc.internal.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.api.IEpochManager;
import com.ixdaro.tech.mvcc.api.IVersionHistory;
import com.ixdaro.tech.mvcc.api.exceptions.AbandonedEpochException;
import com.ixdaro.tech.mvcc.api.exceptions.UnknownBranchException;
import com.ixdaro.tech.mvcc.api.exceptions.UnknownEpochException;
import com.ixdaro.tech.mvcc.internal.IDiscardableVersion;
import com.ixdaro.tech.mvcc.internal.ISquashableVersion;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import org.junit.jupiter.api.Test;

class EpochManagerTest {

	/** A version as a multi-version structure records it. */
	static final class TestVersion extends AVersion implements ISquashableVersion<TestVersion>, IDiscardableVersion {
		boolean discarded;
		/**
		 * Holds the last version passed to squash, or null if squash was never called.
		 */
		TestVersion squashedWith;

		TestVersion(final IEpoch epoch) {
			super(epoch);
		}

		@Override
		public void squash(final TestVersion version, final Set<TestVersion> versionsOnTheLeftToSquash) {
			this.squashedWith = version;
		}

		@Override
		public void markAsDiscarded() {
			this.discarded = true;
		}
	}

	/**
	 * Filled by the lifecycle handler's onDiscard, in the order the history discards versions.
	 */
	private final List<TestVersion> discardedVersions = new ArrayList<>();
	private final EpochManager manager = new EpochManager();
	private IVersionHistory<TestVersion> history;

	/**
	 * Starts the manager, creates the history named "store", and records a version at the initial
	 * epoch so a head exists before the first commit.
	 */
	private IVersionHistory<TestVersion> start() {
		this.manager.start();
		this.history = this.manager.createVersionHistory(() -> "store", new IEpochManager.IVersionLifecycleHandler<TestVersion>() {
			@Override
			public void onDiscard(final TestVersion version) {
				EpochManagerTest.this.discardedVersions.add(version);
			}
		});
		this.history.record(new TestVersion(Epoch.INITIAL_EPOCH));
		return this.history;
	}

	/**
	 * The version is recorded in the history before onCommit is called, so the history already
	 * holds it when the manager handles the commit.
	 */
	private TestVersion commit(final String branch) {
		final TestVersion version = new TestVersion(this.manager.createNewEpoch(branch, false));
		this.history.record(version);
		this.manager.onCommit(version.getEpoch());
		return version;
	}

	@Test
	void markedVersionStaysReadableUntilUnmarkedThenIsDiscarded() {
		start();
		final TestVersion v1 = commit(IEpoch.MASTER_BRANCH_NAME);
		// getHead(null) below returns the master head, so null here also targets master. The
		// returned epoch id is what unmarkEpoch later takes.
		final long marked = this.history.markHead(null).getId();
		final TestVersion v2 = commit(IEpoch.MASTER_BRANCH_NAME);
		final TestVersion v3 = commit(IEpoch.MASTER_BRANCH_NAME);

		// The policy released every epoch but the head; the marked one stays readable.
		assertSame(v1, this.history.getVersion(IEpoch.MASTER_BRANCH_NAME, marked));
		assertSame(v3, this.history.getHead(null));
		assertTrue(v2.discarded);
		// v2 lay between the marked v1 and the head v3, so v2 was discarded and v3 was squashed
		// onto v1.
		assertSame(v1, v3.squashedWith);
		// Asking for a discarded epoch while an older marked one survives throws
		// AbandonedEpochException.
		assertThrows(AbandonedEpochException.class,
				() -> this.history.getVersion(IEpoch.MASTER_BRANCH_NAME, v2.getEpochId()));

		this.history.unmarkEpoch(marked);
		assertTrue(v1.discarded);
		// Once the mark is removed, v3 is the oldest version left.
		assertEquals(List.of(v3.getEpochId()), List.of(this.history.getOldestVersion().getEpochId()));
		// Three versions are discarded: the initial one, v2 and v1, leaving only v3 of the four
		// recorded.
		assertEquals(3, this.discardedVersions.size());
		// After v1 is discarded its epoch is no longer known, so getExactVersion throws
		// UnknownEpochException.
		assertThrows(UnknownEpochException.class, () -> this.history.getExactVersion(v1.getEpochId()));
	}

	@Test
	void branchForksFromItsParentAndUnknownBranchIsRejected() {
		start();
		final TestVersion m1 = commit(IEpoch.MASTER_BRANCH_NAME);
		// Committing under a new branch name creates the branch, with master as its parent.
		final TestVersion b1 = commit("what-if");

		assertEquals(IEpoch.MASTER_BRANCH_NAME, this.history.getParentBranch("what-if"));
		assertSame(b1, this.history.getHead("what-if"));
		assertSame(m1, this.history.getHead(IEpoch.MASTER_BRANCH_NAME));
		// Before its first commit, the branch reads its parent at the fork point.
		assertSame(m1, this.history.getVersion("what-if", m1.getEpochId()));
		assertEquals(Set.of(IEpoch.MASTER_BRANCH_NAME, "what-if"), this.manager.getBranches());
		assertThrows(UnknownBranchException.class, () -> this.history.getHead("unknown"));

		// Releasing the branch removes its name from the history and discards its version b1.
		this.manager.releaseBranch("what-if");
		assertEquals(Set.of(IEpoch.MASTER_BRANCH_NAME), this.history.getBranchNames());
		assertTrue(b1.discarded);
	}

	@Test
	void branchCreatedAfterAReleasedBranchForksFromALiveOne() {
		start();
		final TestVersion m1 = commit(IEpoch.MASTER_BRANCH_NAME);
		commit("what-if");
		this.manager.releaseBranch("what-if");
		// "other" is created after "what-if" is released, and its parent is master rather than the
		// released branch.
		commit("other");

		assertEquals(IEpoch.MASTER_BRANCH_NAME, this.history.getParentBranch("other"));
		assertSame(m1, this.history.getVersion("other", m1.getEpochId()));
	}

	@Test
	void historiesCannotBeCreatedBeforeStart() {
		// The manager was never started here, so creating a history fails.
		assertThrows(IllegalStateException.class,
				() -> this.manager.<TestVersion>createVersionHistory(() -> "store", null));
	}
}
