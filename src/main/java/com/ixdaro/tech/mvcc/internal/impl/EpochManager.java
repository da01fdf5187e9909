/*
 * Creates commit epochs from one shared counter, keeps the version histories by multi-version id,
 * and passes commit, release, branch and discard calls on to each history. Creating a history and
 * handling a commit both need start() to have been called first, and stop() makes them throw
 * again. Every fan-out works on a copy of the map taken under the lock, so the histories run
 * without that lock held. A history added or released during a fan-out does not disturb the loop.
 */
package com.ixdaro.tech.mvcc.internal.impl;

import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.api.IHasId;
import com.ixdaro.tech.mvcc.api.IHistoryNode;
import com.ixdaro.tech.mvcc.api.IVersionHistory;
import com.ixdaro.tech.mvcc.api.policy.IEpochManagementPolicy;
import com.ixdaro.tech.mvcc.internal.IAdvancedEpochManager;
import com.ixdaro.tech.mvcc.internal.IEpochCreator;
import com.ixdaro.tech.mvcc.internal.ISquashableVersion;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;

/**
 * Epoch manager: creates the epochs of commits, holds the version histories, and applies its
 * {@link IEpochManagementPolicy} to them after each commit.
 */
public class EpochManager implements IAdvancedEpochManager, IEpochCreator {

	/** Decides which epochs are released after a commit. */
	protected final IEpochManagementPolicy policy;
	/** Last epoch id given; the initial epoch is 0. */
	protected final AtomicLong lastEpochId = new AtomicLong(Epoch.INITIAL_EPOCH.getId());
	/** Histories by id. */
	protected final Map<String, IVersionHistory<?>> histories = new LinkedHashMap<>();
	/** Whether started. */
	protected volatile boolean started;

	/** Creates a manager keeping only the head of each branch (and the marked epochs). */
	public EpochManager() {
		this(IEpochManagementPolicy.KEEP_LAST_EPOCH);
	}

	/**
	 * @param policy decides which epochs are released after a commit
	 */
	public EpochManager(final IEpochManagementPolicy policy) {
		// A null policy falls back to the default, so the policy field is never null.
		this.policy = policy != null ? policy : IEpochManagementPolicy.KEEP_LAST_EPOCH;
	}

	@Override
	public IEpoch createNewEpoch(final String branch, final boolean isShadow) {
		// One counter serves every branch, so ids are unique and increasing across all branches.
		// The counter starts at the initial epoch id 0, so the first call returns 1 and the next
		// returns 2, whatever branch or shadow flag is asked for.
		return new Epoch(this.lastEpochId.incrementAndGet(), branch, isShadow);
	}

	@Override
	public <V extends ISquashableVersion<V>> IVersionHistory<V> createVersionHistory(
			final IHasId historyId,
			final IVersionLifecycleHandler<V> lifecycleHandler) {
		// Throws IllegalStateException before start(), before any history is built.
		checkStarted();
		final VersionHistory<V> history = new VersionHistory<>(historyId, lifecycleHandler);
		// The history is keyed by its multi-version id; put replaces any history already held
		// under that id.
		addOrUpdateVersionHistory(history);
		return history;
	}

	@Override
	public synchronized void addOrUpdateVersionHistory(final IVersionHistory<?> history) {
		this.histories.put(history.getMultiVersionId(), history);
	}

	@Override
	public synchronized void releaseHistory(final String historyId) {
		// remove returns null for an id that is absent, so releasing the same id twice throws.
		if (this.histories.remove(historyId) == null) {
			throw new IllegalArgumentException("Unknown or already released history " + historyId);
		}
	}

	@Override
	public void onCommit(final IEpoch epoch) {
		checkStarted();
		// Each history first raises its current epoch to the committed one, and only then does the
		// policy decide what that history releases.
		for (final IVersionHistory<?> history : snapshot().values()) {
			history.onCommit(epoch);
			this.policy.onCommit(history, epoch);
		}
	}

	@Override
	public void start() {
		this.started = true;
	}

	@Override
	public boolean isStarted() {
		return this.started;
	}

	@Override
	public void stop() {
		this.started = false;
	}

	@Override
	public synchronized Map<String, ? extends IVersionHistory<?>> getHistories() {
		return Collections.unmodifiableMap(new LinkedHashMap<>(this.histories));
	}

	@Override
	public void releaseEpochs(final String branchToRelease, final long startEpoch, final long endEpoch)
			throws IllegalArgumentException {
		// Equal bounds are a valid range of one epoch; only a reversed range is refused.
		if (startEpoch > endEpoch) {
			throw new IllegalArgumentException("Empty range " + startEpoch + " - " + endEpoch);
		}
		for (final IVersionHistory<?> history : snapshot().values()) {
			// A VersionHistory that lacks this branch returns without doing anything.
			history.releaseEpochs(branchToRelease, startEpoch, endEpoch);
		}
	}

	@Override
	public Set<String> getBranches() {
		final Set<String> branches = new LinkedHashSet<>();
		for (final IVersionHistory<?> history : snapshot().values()) {
			// The union keeps first-seen order; a branch shared by several histories appears once.
			branches.addAll(history.getBranchNames());
		}
		return branches;
	}

	@Override
	public void releaseBranch(final String branchToRelease) {
		for (final IVersionHistory<?> history : snapshot().values()) {
			// The check is needed because VersionHistory.releaseBranch throws
			// IllegalArgumentException for a branch it does not have.
			if (history.getBranchNames().contains(branchToRelease)) {
				history.releaseBranch(branchToRelease);
			}
		}
	}

	@Override
	public void discard() {
		// The histories are copied, the map is cleared under the lock, and then each copy is
		// discarded outside the lock.
		final Map<String, IVersionHistory<?>> all = snapshot();
		synchronized (this) {
			this.histories.clear();
		}
		all.values().forEach(IVersionHistory::discard);
	}

	@Override
	public void forceDiscardEpochs(final Predicate<IHistoryNode> nodePredicate) {
		for (final IVersionHistory<?> history : snapshot().values()) {
			history.forceDiscardEpochs(nodePredicate);
		}
	}

	protected synchronized Map<String, IVersionHistory<?>> snapshot() {
		return new LinkedHashMap<>(this.histories);
	}

	protected void checkStarted() {
		if (!this.started) {
			throw new IllegalStateException("The epoch manager is not started");
		}
	}

	@Override
	public String toString() {
		return IDENTIFIER + getBranches();
	}
}
