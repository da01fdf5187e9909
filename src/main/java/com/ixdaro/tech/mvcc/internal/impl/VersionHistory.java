/*
 * Records the versions of one structure by branch, tracks marks and releases, and squashes
 * discarded versions into their successors. record appends a node to its branch list and to a map
 * keyed by epoch id; a new branch forks from the node recorded last. A released node stays while
 * any mark count holds its epoch. Discarding it removes the node, adds its id to both the
 * history's and the branch's discarded sets, and makes the next node on its branch squash it onto
 * the kept node before it. That kept node may lie in a parent branch. Lookups by branch and epoch
 * walk up through the parent branches, each one bounded by its fork point. All state is guarded by
 * the instance lock.
 */
package com.ixdaro.tech.mvcc.internal.impl;

import com.ixdaro.tech.chunks.internal.memory.ICompressible;
import com.ixdaro.tech.core.api.collections.IRangeUnion;
import com.ixdaro.tech.mvcc.api.IBranchInfo;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.api.IEpochManager.IVersionLifecycleHandler;
import com.ixdaro.tech.mvcc.api.IHasId;
import com.ixdaro.tech.mvcc.api.IHeadInfo;
import com.ixdaro.tech.mvcc.api.IHistoryNode;
import com.ixdaro.tech.mvcc.api.IVersionHistory;
import com.ixdaro.tech.mvcc.api.IVersionProcedure;
import com.ixdaro.tech.mvcc.api.exceptions.AbandonedEpochException;
import com.ixdaro.tech.mvcc.api.exceptions.UnknownBranchException;
import com.ixdaro.tech.mvcc.api.exceptions.UnknownEpochException;
import com.ixdaro.tech.mvcc.internal.IDiscardableVersion;
import com.ixdaro.tech.mvcc.internal.ISquashableVersion;
import gnu.trove.set.TLongSet;
import gnu.trove.set.hash.TLongHashSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Predicate;

/**
 * Version history of one multi-version structure: the versions recorded on each branch, which of
 * them are marked, released and discarded.
 *
 * <p>A released version is discarded once no mark holds it: its lifecycle handler is told, the
 * version is marked as discarded and the next kept version of its branch squashes it. The head of
 * a branch is never released while the branch lives.
 *
 * @param <V> the type of the versions
 */
public class VersionHistory<V extends ISquashableVersion<V>> implements IVersionHistory<V> {

	/** Id of the history. */
	protected final IHasId historyId;
	/** Told of the lifecycle of the versions. */
	protected final IVersionLifecycleHandler<V> lifecycleHandler;
	/** Live branches, in creation order. */
	protected final Map<String, Branch> branches = new LinkedHashMap<>();
	/** Nodes not discarded, by epoch id. */
	protected final TreeMap<Long, Node> nodes = new TreeMap<>();
	/** Number of marks on each marked epoch. */
	protected final Map<Long, Integer> marks = new HashMap<>();
	/** Discarded epoch ids. */
	protected final TreeSet<Long> discarded = new TreeSet<>();
	/** The last recorded node. */
	protected Node lastRecorded;
	/** The last committed epoch id. */
	protected long currentEpoch = -1L;

	/**
	 * @param historyId id of the history
	 * @param lifecycleHandler told of the lifecycle of the versions
	 */
	public VersionHistory(final IHasId historyId, final IVersionLifecycleHandler<V> lifecycleHandler) {
		this.historyId = Objects.requireNonNull(historyId);
		// With no handler given, an anonymous handler that uses only the interface's default
		// methods is put in its place.
		this.lifecycleHandler = lifecycleHandler != null ? lifecycleHandler : new IVersionLifecycleHandler<>() {};
	}

	// region Recording

	@Override
	public synchronized void record(final V version) {
		final IEpoch epoch = version.getEpoch();
		Branch branch = this.branches.get(epoch.getBranch());
		// Example: record epochs 1 and 2 on master, then 3 on branch b. Branch b gets parent
		// master and fork point 2. The very first branch has no parent and fork point -1.
		if (branch == null) {
			// A new branch forks from the version recorded last.
			final Node from = this.lastRecorded;
			branch = new Branch(
					epoch.getBranch(),
					from == null ? null : from.getBranch(),
					from == null ? -1L : from.getEpoch().getId());
			this.branches.put(branch.name, branch);
			this.lifecycleHandler.branchCreated(branch.name);
		} else if (!branch.nodes.isEmpty() && branch.head().getEpoch().getId() >= epoch.getId()) {
			// Epochs on a branch must strictly increase. Recording epoch 5 on a branch whose head
			// is 5 or 7 throws.
			throw new IllegalStateException(
					"Version " + epoch.toHumanString() + " is not after the head of its branch "
							+ branch.head().getEpoch().toHumanString());
		}
		final Node node = new Node(version, branch);
		branch.nodes.add(node);
		this.nodes.put(epoch.getId(), node);
		this.lastRecorded = node;
		// max keeps the value from going back when branches record epochs out of global order.
		this.currentEpoch = Math.max(this.currentEpoch, epoch.getId());
	}

	@Override
	public synchronized void onCommit(final IEpoch epoch) {
		// Raises the current epoch even when this structure recorded nothing at that commit.
		this.currentEpoch = Math.max(this.currentEpoch, epoch.getId());
	}

	// endregion

	// region Reading

	@Override
	public String getMultiVersionId() {
		return this.historyId.getId();
	}

	@Override
	public synchronized V getHead(final String branch) throws UnknownBranchException {
		return getBranch(branch).head().version;
	}

	@Override
	public synchronized Map<String, IHeadInfo<V>> getHeads() {
		final Map<String, IHeadInfo<V>> heads = new LinkedHashMap<>();
		for (final Branch branch : this.branches.values()) {
			heads.put(branch.name, new HeadInfo<>(branch.head().version, branch.parent));
		}
		return heads;
	}

	@Override
	public synchronized String getParentBranch(final String branch) {
		final Branch b = this.branches.get(branch);
		return b == null ? null : b.parent;
	}

	@Override
	public synchronized V getVersion(final String branch, final long epoch) throws AbandonedEpochException {
		Branch b = getBranch(branch);
		long limit = epoch;
		while (b != null) {
			Node found = null;
			for (final Node node : b.nodes) {
				// Nodes are oldest first, so the last match is the newest version at or before the
				// limit.
				if (node.getEpoch().getId() <= limit) {
					found = node;
				}
			}
			final Long discardedAfter = b.discardedIds.floor(limit);
			// Example: master holds 1 and 4, with 2 and 3 discarded. Asking for 3 finds 1, but
			// floor(3)=3 is after 1, so the version current at 3 is gone and this throws. Asking
			// for 5 finds 4, and 3 is before 4, so it returns the version at 4.
			if (discardedAfter != null && (found == null || discardedAfter > found.getEpoch().getId())) {
				throw new AbandonedEpochException(
						"The version at epoch " + epoch + " of branch " + b.name + " was discarded");
			}
			if (found != null) {
				// A released node is still readable while it is marked.
				if (found.discarded || (found.released && !isMarked(found))) {
					throw new AbandonedEpochException(
							"The version at epoch " + epoch + " of branch " + b.name + " was released");
				}
				return found.version;
			}
			// Before the first version of the branch: look in its parent, up to the fork point.
			limit = Math.min(limit, b.forkPoint);
			b = b.parent == null ? null : this.branches.get(b.parent);
		}
		return null;
	}

	@Override
	public V getVersion(final String id) throws UnknownEpochException {
		final long epoch;
		try {
			epoch = Long.parseLong(id);
		} catch (final NumberFormatException e) {
			// A non-numeric id becomes an UnknownEpochException that wraps the parse error.
			throw new UnknownEpochException("Not an epoch id: " + id, e);
		}
		return getExactVersion(epoch);
	}

	@Override
	public synchronized V getExactVersion(final long epoch) throws UnknownEpochException {
		// Only nodes that are not discarded are in the map, so a discarded epoch also throws here.
		final Node node = this.nodes.get(epoch);
		if (node == null) {
			throw new UnknownEpochException("Unknown epoch " + epoch + " in " + getMultiVersionId());
		}
		return node.version;
	}

	@Override
	public synchronized V getVersionByTime(final String branch, final long timestamp)
			throws AbandonedEpochException, IllegalArgumentException {
		final Branch b = getBranch(branch);
		Node found = null;
		for (final Node node : b.nodes) {
			// commitTime is set when the node is recorded. Only this branch is searched, with no
			// walk into its parents, and discarded nodes are no longer in the list.
			if (node.commitTime <= timestamp) {
				found = node;
			}
		}
		if (found == null) {
			throw new IllegalArgumentException(
					"No version of branch " + b.name + " was created before " + timestamp);
		}
		if (found.released && !isMarked(found)) {
			throw new AbandonedEpochException(
					"The version of branch " + b.name + " at " + timestamp + " was released");
		}
		return found.version;
	}

	@Override
	public synchronized V getOldestVersion() {
		// This is the smallest epoch id over all branches, not only master.
		return this.nodes.isEmpty() ? null : this.nodes.firstEntry().getValue().version;
	}

	@Override
	public void forEachVersion(final IVersionProcedure<? super V> procedure) {
		final List<Node> all;
		// The procedure runs on a copy taken under the lock, without the lock held; a false result
		// stops the walk early.
		synchronized (this) {
			all = new ArrayList<>(this.nodes.values());
		}
		for (final Node node : all) {
			if (!procedure.execute(node.version)) {
				return;
			}
		}
	}

	@Override
	public synchronized IRangeUnion getDiscardedRanges() {
		// A copy of the ids is given, so later discards do not change the returned ranges.
		return new DiscardedRanges(new TreeSet<>(this.discarded));
	}

	@Override
	public synchronized long getCurrentEpoch() {
		return this.currentEpoch;
	}

	@Override
	public synchronized long getOldestEpoch() {
		return this.nodes.isEmpty() ? -1L : this.nodes.firstKey();
	}

	@Override
	public synchronized TLongSet getNotReleasedEpochs() {
		final TLongSet epochs = new TLongHashSet();
		for (final Node node : this.nodes.values()) {
			if (!node.released) {
				epochs.add(node.getEpoch().getId());
			}
		}
		return epochs;
	}

	@Override
	public synchronized Set<Long> getMarkedEpochs() {
		return Collections.unmodifiableSet(new TreeSet<>(this.marks.keySet()));
	}

	@Override
	public synchronized List<? extends IBranchInfo> getBranches() {
		final List<BranchInfo> infos = new ArrayList<>();
		for (final Branch b : this.branches.values()) {
			// The start is the oldest live node, so it moves forward as older nodes are discarded.
			// End and head are both the head epoch.
			infos.add(new BranchInfo(
					b.name,
					b.parent,
					b.forkPoint,
					b.nodes.get(0).getEpoch().getId(),
					b.head().getEpoch().getId(),
					b.head().getEpoch().getId()));
		}
		return infos;
	}

	// endregion

	// region Marks and releases

	@Override
	public synchronized void markEpoch(final long epoch) throws AbandonedEpochException {
		final Node node = this.nodes.get(epoch);
		// A released node is refused even when other marks still keep it in the history.
		if (node == null || node.released) {
			throw new AbandonedEpochException("Epoch " + epoch + " was released");
		}
		// Marks are counted: an epoch marked twice needs two unmarks before it can be discarded.
		this.marks.merge(epoch, 1, Integer::sum);
	}

	@Override
	public synchronized void unmarkEpoch(final long epoch) {
		final Integer count = this.marks.get(epoch);
		if (count == null) {
			return;
		}
		// Example: a count of 2 drops to 1 and the node stays. A count of 1 removes the mark, and
		// the node is discarded if it was released meanwhile.
		if (count > 1) {
			this.marks.put(epoch, count - 1);
			return;
		}
		this.marks.remove(epoch);
		final Node node = this.nodes.get(epoch);
		if (node != null && node.released) {
			discard(node);
		}
	}

	@Override
	public synchronized IEpoch markHead(final String branch) throws UnknownBranchException {
		final IEpoch head = getBranch(branch).head().getEpoch();
		// No release check is made here, since releaseEpochs and forceDiscardEpochs both leave out
		// the head.
		this.marks.merge(head.getId(), 1, Integer::sum);
		return head;
	}

	@Override
	public synchronized void releaseEpochs(final String branchName, final Predicate<IHistoryNode> nodePredicate) {
		Objects.requireNonNull(branchName, "branchName");
		final Branch branch = this.branches.get(branchName);
		if (branch == null) {
			return;
		}
		// The head stays.
		for (final Node node : new ArrayList<>(branch.nodes.subList(0, branch.nodes.size() - 1))) {
			if (!node.released && nodePredicate.test(node)) {
				release(node);
			}
		}
	}

	@Override
	public void releaseEpochs(final String branchName, final long startEpoch, final long endEpoch) {
		// Both bounds are inclusive.
		releaseEpochs(branchName, node -> node.getEpoch().getId() >= startEpoch && node.getEpoch().getId() <= endEpoch);
	}

	@Override
	public synchronized void releaseBranch(final String branchName) throws IllegalArgumentException {
		final Branch branch = this.branches.get(branchName);
		if (branch == null) {
			throw new IllegalArgumentException("Unknown branch " + branchName);
		}
		// Child branches are released first, recursively, over a copy, because each recursive call
		// removes its branch from the map.
		for (final Branch child : new ArrayList<>(this.branches.values())) {
			if (branchName.equals(child.parent)) {
				releaseBranch(child.name);
			}
		}
		// This also releases the head. Marked nodes stay readable by exact epoch until their last
		// unmark discards them.
		for (final Node node : new ArrayList<>(branch.nodes)) {
			if (!node.released) {
				release(node);
			}
		}
		this.branches.remove(branchName);
		// The next new branch then forks from the parent's head, or from nothing when there is no
		// parent left.
		if (this.lastRecorded != null && this.lastRecorded.branch == branch) {
			final Branch parent = branch.parent == null ? null : this.branches.get(branch.parent);
			this.lastRecorded = parent == null ? null : parent.head();
		}
		this.lifecycleHandler.branchReleased(branchName);
	}

	@Override
	public synchronized void forceDiscardEpochs(final Predicate<IHistoryNode> nodePredicate) {
		for (final Branch branch : this.branches.values()) {
			// Marks are ignored: matching nodes other than heads lose all their marks and are
			// discarded. afterRelease fires only for nodes not released before.
			for (final Node node : new ArrayList<>(branch.nodes.subList(0, branch.nodes.size() - 1))) {
				if (nodePredicate.test(node)) {
					if (!node.released) {
						node.released = true;
						node.releaseTimestamp = System.currentTimeMillis();
						this.lifecycleHandler.afterRelease(node.version);
					}
					this.marks.remove(node.getEpoch().getId());
					discard(node);
				}
			}
		}
	}

	@Override
	public void compress() {
		if (this.historyId instanceof ICompressible compressible) {
			// The compression tasks run one after another on the calling thread; their node
			// argument is not used.
			compressible.compress(false).forEachTask((numaNode, task) -> task.run());
		}
	}

	@Override
	public synchronized void discard() {
		// Every node is discarded whatever its marks. afterRelease is not called here, because
		// released is set directly.
		for (final Node node : new ArrayList<>(this.nodes.values())) {
			node.released = true;
			discard(node);
		}
		this.marks.clear();
		this.branches.clear();
		this.lastRecorded = null;
	}

	@Override
	public void close() {
		discard();
	}

	/** Releases a node, and discards it unless it is marked. */
	protected void release(final Node node) {
		node.released = true;
		node.releaseTimestamp = System.currentTimeMillis();
		this.lifecycleHandler.afterRelease(node.version);
		// A marked node stays until unmarkEpoch removes its last mark.
		if (!isMarked(node)) {
			discard(node);
		}
	}

	/**
	 * Discards a node: the handler is told, the version marked as discarded, and the next kept
	 * version of the branch squashes it with the kept version before it.
	 */
	protected void discard(final Node node) {
		// Discarding is idempotent, so the handler and the squash never run twice for one node.
		if (node.discarded) {
			return;
		}
		node.discarded = true;
		this.nodes.remove(node.getEpoch().getId());
		this.discarded.add(node.getEpoch().getId());
		node.branch.discardedIds.add(node.getEpoch().getId());
		this.lifecycleHandler.onDiscard(node.version);
		if (node.version instanceof IDiscardableVersion discardable) {
			discardable.markAsDiscarded();
		}
		final List<Node> branchNodes = node.branch.nodes;
		final int index = branchNodes.indexOf(node);
		branchNodes.remove(index);
		// No squash happens when the removed node was the last on its branch. Example: branch
		// nodes [1,3,5], discard 3. Its index is 1, so 5 squashes 3 onto 1.
		if (index < branchNodes.size()) {
			final Node next = branchNodes.get(index);
			final Node before = keptBefore(node.branch, index);
			next.version.squash(before == null ? null : before.version, Collections.singleton(node.version));
		}
	}

	/** The kept node before the given position of a branch, looking into the parents. */
	protected Node keptBefore(final Branch branch, final int index) {
		// At index 0, the parents are searched, each up to the fork point of its child. The result
		// is null when a parent is no longer listed or holds nothing at or before that point.
		if (index > 0) {
			return branch.nodes.get(index - 1);
		}
		Branch b = branch;
		long limit = branch.forkPoint;
		while (b.parent != null) {
			b = this.branches.get(b.parent);
			if (b == null) {
				return null;
			}
			Node found = null;
			for (final Node n : b.nodes) {
				if (n.getEpoch().getId() <= limit) {
					found = n;
				}
			}
			if (found != null) {
				return found;
			}
			limit = b.forkPoint;
		}
		return null;
	}

	/** The branch of that name, master for {@code null}. */
	protected Branch getBranch(final String branch) throws UnknownBranchException {
		// null names master.
		final String name = branch == null ? IEpoch.MASTER_BRANCH_NAME : branch;
		final Branch b = this.branches.get(name);
		if (b == null) {
			throw new UnknownBranchException("Unknown branch " + name + " in " + getMultiVersionId());
		}
		return b;
	}

	protected boolean isMarked(final Node node) {
		// Any count counts as marked, whether or not the node is released.
		return this.marks.containsKey(node.getEpoch().getId());
	}

	// endregion

	@Override
	public String toString() {
		return "VersionHistory[" + getMultiVersionId() + ", branches=" + this.branches.keySet() + "]";
	}

	/** A branch: its live nodes, oldest first (the last one is the head). */
	protected class Branch {
		protected final String name;
		protected final String parent;
		/**
		 * The parent epoch this branch forked from; -1 when the branch had no node to fork from.
		 */
		protected final long forkPoint;
		protected final List<Node> nodes = new ArrayList<>();
		/**
		 * Ids discarded from this branch, used by getVersion to tell a gap from a missing version.
		 */
		protected final TreeSet<Long> discardedIds = new TreeSet<>();

		protected Branch(final String name, final String parent, final long forkPoint) {
			this.name = name;
			this.parent = parent;
			this.forkPoint = forkPoint;
		}

		protected Node head() {
			return this.nodes.get(this.nodes.size() - 1);
		}
	}

	/** A recorded version and its state in the history. */
	protected class Node implements IHistoryNode {
		protected final V version;
		protected final Branch branch;
		/**
		 * Taken when the node is recorded, which is the time getVersionByTime compares against.
		 */
		protected final long commitTime = System.currentTimeMillis();
		protected volatile boolean released;
		/**
		 * -1 until the node is released.
		 */
		protected volatile long releaseTimestamp = -1L;
		protected volatile boolean discarded;

		protected Node(final V version, final Branch branch) {
			this.version = version;
			this.branch = branch;
		}

		@Override
		public IEpoch getEpoch() {
			return this.version.getEpoch();
		}

		@Override
		public String getBranch() {
			return this.branch.name;
		}

		@Override
		public String getParentBranch() {
			return this.branch.parent;
		}

		@Override
		public boolean isReleased() {
			return this.released;
		}

		@Override
		public long getReleaseTimestamp() {
			return this.releaseTimestamp;
		}
	}

	/** The discarded epoch ids, as ranges of consecutive ids. */
	protected static class DiscardedRanges implements IRangeUnion {
		protected final TreeSet<Long> ids;

		protected DiscardedRanges(final TreeSet<Long> ids) {
			this.ids = ids;
		}

		@Override
		public boolean contains(final long epoch) {
			return this.ids.contains(epoch);
		}

		@Override
		public String toString() {
			final StringBuilder sb = new StringBuilder("[");
			Long start = null;
			Long end = null;
			for (final Long id : this.ids) {
				// Example: ids {1,2,3,7} give "[1-3, 7-7]". Ids 2 and 3 extend the run, 7 flushes
				// "1-3", and the run 7-7 is flushed after the loop. No ids give "[]".
				if (start != null && id == end + 1) {
					end = id;
					continue;
				}
				if (start != null) {
					// The length check leaves the comma out before the first range, since the
					// builder then holds only "[".
					sb.append(sb.length() > 1 ? ", " : "").append(start).append('-').append(end);
				}
				start = id;
				end = id;
			}
			if (start != null) {
				sb.append(sb.length() > 1 ? ", " : "").append(start).append('-').append(end);
			}
			return sb.append(']').toString();
		}
	}
}
