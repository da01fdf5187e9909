package com.ixdaro.database.datastore.private_.impl;

import com.ixdaro.database.datastore.internal.IStoreMetadata;
import com.ixdaro.database.datastore.internal.reference.IReferenceMetadata;
import com.ixdaro.database.datastore.private_.IInternalStorePartitionVersion;
import com.ixdaro.database.datastore.private_.IInternalStoreVersion;
import com.ixdaro.database.datastore.private_.IRecordSetVersion;
import com.ixdaro.database.datastore.private_.IStorePartitionVersion;
import com.ixdaro.database.datastore.private_.IStorePartitionView;
import com.ixdaro.database.datastore.private_.structure.DatastoreVersionKeys;
import com.ixdaro.tech.concurrency.internal.cancellable.impl.CancellableCountedCompleter;
import com.ixdaro.tech.concurrency.internal.impl.CompletionSync;
import com.ixdaro.tech.dictionaries.api.IDictionaryProvider;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.internal.impl.ABasedVersion;
import com.ixdaro.tech.mvcc.internal.impl.ATransactionalVersion;
import com.ixdaro.tech.mvcc.internal.structure.IVersionTreeRewriting;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.DefaultMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;

import gnu.trove.set.TIntSet;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

/**
 * Version of a store, i.e., of a table.
 */
public class StoreVersion extends ABasedVersion<StoreVersion, StoreBase, StoreTransaction> implements
		IInternalStoreVersion {

	/**
	 * Version of the partitions belonging to this store.
	 *
	 * <p><ul>
	 * <li>The index is the partition's ID.
	 * <li>Some slots may be {@code null}.
	 * </ul>
	 */
	protected final IInternalStorePartitionVersion[] storePartitionVersions;

	/**
	 * The number of non-{@code null} slots in {@link #storePartitionVersions}.
	 *
	 * @see #storePartitionVersions
	 */
	protected final int partitionCount;

	/**
	 * Metadata of the store.
	 */
	protected final IStoreMetadata metadata;

	/** The transition to the next version, set once this version becomes obsolete. */
	protected volatile IInternalStoreVersion.IStoreTransition transition;

	/**
	 * Creates a new {@link StoreVersion}.
	 *
	 * @param epoch the epoch of the version
	 * @param base base of the version
	 * @param storePartitionVersions the version of the store partition of this store version
	 */
	public StoreVersion(
			IEpoch epoch,
			StoreBase base,
			IInternalStorePartitionVersion[] storePartitionVersions) {
		super(epoch, base);
		this.storePartitionVersions = storePartitionVersions;

		final int maxPartitionId = this.storePartitionVersions.length - 1;
		// The array must not end with null slots, so that length - 1 is the highest partition ID
		// in use.
		assert (maxPartitionId < 0) || (this.storePartitionVersions[maxPartitionId] != null)
				: "IInternalStorePartitionVersion array is not supposed to end with null partition(s): "
						+ base.getMetadata().getName();

		this.partitionCount = computeNumPartitions(this.storePartitionVersions);

		this.metadata = base.getMetadata();
	}

	@Override
	public void markObsolete(StoreVersion newVersion, StoreTransaction transaction) {
		// Versions of a different base are ignored and get no transition.
		if (this.base != newVersion.getBase()) {
			return;
		}

		final IStoreTransition transition = createTransition(newVersion, transaction);

		// A transition may be set only once. A second obsolescence of the same version fails.
		if (null != this.transition) {
			throw new IllegalStateException();
		}
		setTransition(transition);
	}

	/**
	 * Create the transition for this version.
	 *
	 * @param newVersion the version created from this.
	 * @param transaction the corresponding transaction.
	 * @return the corresponding transition.
	 */
	protected IStoreTransition createTransition(StoreVersion newVersion, StoreTransaction transaction) {
		// Each partition's drop condition field sets are copied, so the history does not follow
		// later changes to the transaction.
		final Map<Integer, IDropHistory> history =
				transaction.dropConditionFields.entrySet().stream()
						.collect(
								Collectors.toMap(
										Map.Entry::getKey,
										entry -> new DropHistory(new HashSet<>(entry.getValue()))));

		// Partitions dropped as empty, with no recorded conditions, still get an entry with an
		// empty field set, so they show up in the drop history.
		transaction.emptyPartitionsDropped
				.stream()
				.filter(partitionId -> !transaction.dropConditionFields.containsKey(partitionId))
				.forEach(
						partitionId -> history.put(partitionId, new DropHistory(Collections.emptySet())));

		return new StoreTransition(newVersion, history);
	}

	@Override
	public IStoreTransition getTransition() {
		return this.transition;
	}

	/**
	 * Sets the transition to the next version.
	 *
	 * @param transition the transition
	 */
	protected void setTransition(IStoreTransition transition) {
		this.transition = transition;
	}

	/**
	 * Compute the number of valid partitions.
	 *
	 * @param partitions Array of store partition in a store.
	 *
	 * @return The partitions count.
	 */
	protected int computeNumPartitions(IStorePartitionVersion[] partitions) {
		int partitionCount = 0;
		for (final IStorePartitionVersion partition : partitions) {
			if (partition != null) {
				partitionCount++;
			}
		}
		return partitionCount;
	}

	@Override
	public IInternalStorePartitionVersion getPartition(int partitionId) {
		// IDs past the end of the array yield null rather than an exception, as do null slots
		// inside it.
		if (partitionId >= this.storePartitionVersions.length) {
			return null;
		}
		return this.storePartitionVersions[partitionId];
	}

	@Override
	public int getPartitionCount() {
		return this.partitionCount;
	}

	@Override
	public int getMaxPartitionId() {
		return this.storePartitionVersions.length - 1;
	}

	@Override
	public IStoreMetadata getMetadata() {
		return this.metadata;
	}

	@Override
	public List<? extends IReferenceMetadata> getReferences() {
		return this.metadata.getReferencesMetadata();
	}

	/**
	 * Sum of the record set sizes of all present partitions. Missing partitions and null record
	 * sets add nothing.
	 */
	@Override
	public long getMaxSize() {
		long length = 0;
		for (final IInternalStorePartitionVersion partition : this.storePartitionVersions) {
			if (partition != null) {
				final IRecordSetVersion records = partition.getRecords();
				if (records != null) {
					length += records.size();
				}
			}
		}
		return length;
	}

	@Override
	public String toString() {
		return "StoreV[" + this.metadata.getName() + "]@" + getEpoch().toHumanString() + " " + hashCode();
	}

	@Override
	public void markAsDiscarded() {
		for (final IInternalStorePartitionVersion partition : this.storePartitionVersions) {
			if (partition != null) {
				partition.markAsDiscarded();
			}
		}
	}

	@Override
	public void squash(IInternalStoreVersion versionBefore, Set<IInternalStoreVersion> forcefullyDiscardedVersions) {
		final CompletionSync sync = new CompletionSync();

		// The bound covers both versions, so partitions that exist only in versionBefore are still
		// squashed, through squashAllAfter.
		final int upperMaxPartitionId = Math.max(versionBefore == null ? -1 : versionBefore.getMaxPartitionId(),
				this.getMaxPartitionId());
		for (int partitionId = 0; partitionId <= upperMaxPartitionId; partitionId++) {
			final IInternalStorePartitionVersion partitionAfter = getPartition(partitionId);
			final IInternalStorePartitionVersion partitionBefore =
					(versionBefore == null) ? null : versionBefore.getPartition(partitionId);
			// Squash each partition present in at least one of the two versions
			if ((partitionAfter != null) || (partitionBefore != null)) {
				final CancellableCountedCompleter<Void> task =
						new CancellableCountedCompleter<Void>(sync) {
							/** Serial Version UID */
							private static final long serialVersionUID = 608L;

							@Override
							protected void computeSafely() {
								if (partitionAfter != null) {
									partitionAfter.squash(partitionBefore, null);
								} else {
									partitionBefore.squashAllAfter();
								}
							}
						};

				// The pending count is raised before submission, so the sync cannot complete
				// before this task is counted.
				sync.addToPendingCount(1);
				// Each task runs on the transaction pool of the partition it squashes.
				if (partitionAfter != null) {
					partitionAfter.getMixedWorkloadPool().getTransactionPool().submit(task);
				} else {
					partitionBefore.getMixedWorkloadPool().getTransactionPool().submit(task);
				}
			}

		}

		// merge all drop info of the transitions between "versionBefore" and this version.
		if (null != versionBefore) {
			// Walks the transition chain from versionBefore to this version and unions the drop
			// histories per partition. For example, v1→v2 drops partition 0 on {a}, and v2→v3
			// drops partition 0 on {b} and partition 1 with no fields. The result is 0: {{a}, {b}}
			// and 1: {}.
			final HashMap<Integer, DropHistory> mergedInfos = new HashMap<>();
			IInternalStoreVersion v = versionBefore;
			while (this != v) {
				// Reaching the end of the chain without meeting this version means this version
				// does not descend from versionBefore.
				if (v == null) {
					throw new IllegalStateException(versionBefore.getEpoch().toString());
				}
				final IStoreTransition t = v.getTransition();
				if (null == t) {
					throw new IllegalStateException(v.getEpoch().toHumanString());
				}

				t.getDropHistory().forEach(
						(partitionId, partitionInfo) -> mergedInfos.computeIfAbsent(partitionId, k -> new DropHistory(
								new HashSet<>())).dropConditionFields.addAll(partitionInfo.getDropConditionFields()));

				v = t.getVersion();
			}

			((StoreVersion) versionBefore).setTransition(new StoreTransition(this, mergedInfos));
		}

		// Invoked last, so the drop history merge above overlaps with the submitted partition
		// tasks.
		sync.invoke();
	}

	@Override
	public AMemoryStatistic getMemoryStatistic(IInternalMemoryMonitored.IMemoryCollector blockIdsCollector) {
		final DefaultMemoryStatistic.Builder builder = new DefaultMemoryStatistic.Builder();

		for (int partitionId = 0; partitionId <= getMaxPartitionId(); partitionId++) {
			final IInternalStorePartitionVersion partition = getPartition(partitionId);
			if (partition != null) {
				builder.withChild(partition.getMemoryStatistic(blockIdsCollector));
			}
		}

		return builder.withName("Store")
				.withCreatorClasses(getClass())
				.withAttribute("storeName", getMetadata().getName())
				.withAttribute("epoch", getEpochId())
				.withAttribute("branch", getEpoch().getBranch())
				.build();
	}

	@Override
	public void registerUnderlyingBases(final Consumer<Object> baseConsumer) {
		baseConsumer.accept(this.base);
		Stream.of(this.storePartitionVersions)
				.filter(Objects::nonNull)
				.forEach(partitionVersion -> partitionVersion.registerUnderlyingBases(baseConsumer));
	}

	@Override
	public IInternalStoreVersion rewrite(
			final IEpoch newEpoch,
			final IVersionTreeRewriting.IVersionRewriteContext rewriteContext) {

		final StoreBase newBase = rewriteContext.getRewrittenBase(this.base);
		final IInternalStorePartitionVersion[] newStorePartitionVersions =
				rewriteStorePartitionVersions(rewriteContext, newBase);

		final StoreVersion newVersion =
				new StoreVersion(newEpoch, newBase, newStorePartitionVersions);

		// Done after building the new version, since the transition is attached to it.
		reattachTransition(rewriteContext, newVersion);

		return newVersion;
	}

	private IInternalStorePartitionVersion[] rewriteStorePartitionVersions(
			final IVersionTreeRewriting.IVersionRewriteContext rewriteContext,
			final StoreBase newStoreBase) {

		// Slot priority: a sub version from the rewrite context comes first, then null for deleted
		// or absent partitions, then the rewritten existing partition. The null check runs before
		// array indexing, which keeps indices past this version's array in range.
		final IInternalStorePartitionVersion[] newStorePartitionVersions =
				IntStream.rangeClosed(0, getUpperMaxPartitionId(newStoreBase))
						.mapToObj(
								partitionId -> {
									final IVersionTreeRewriting.ISubVersionKey key =
											new DatastoreVersionKeys.VersionPartitionKey(partitionId);
									if (isNewPartitionVersion(rewriteContext, key)) {
										return (IInternalStorePartitionVersion) rewriteContext.getSubVersion(this, key);
									}

									if (isNullPartitionVersion(rewriteContext, partitionId)) {
										return null;
									} else {
										return rewriteContext
												.getRewrittenVersion(this.storePartitionVersions[partitionId]);
									}
								})
						.toArray(IInternalStorePartitionVersion[]::new);

		// Recompute maxPartitionId in case some partitions were removed.
		final int newMaxPartitionId = computeMaxPartitionId(newStorePartitionVersions);

		// Trims trailing null slots, to keep the constructor's rule that the array does not end
		// with null. For example, [p0, null, null] becomes [p0].
		return Arrays.copyOf(newStorePartitionVersions, newMaxPartitionId + 1);
	}

	private int getUpperMaxPartitionId(final StoreBase newStoreBase) {
		return Math.max(newStoreBase.getMaxPartitionId(), getMaxPartitionId());
	}

	private boolean isNewPartitionVersion(
			final IVersionTreeRewriting.IVersionRewriteContext rewriteContext,
			final IVersionTreeRewriting.ISubVersionKey key) {

		return rewriteContext.hasSubVersion(this, key);
	}

	private boolean isNullPartitionVersion(
			final IVersionTreeRewriting.IVersionRewriteContext rewriteContext,
			final int partitionId) {

		return rewriteContext.isStorePartitionDeleted(this.metadata.getName(), partitionId)
				|| getPartition(partitionId) == null;
	}

	private static int computeMaxPartitionId(final IStorePartitionView[] partitions) {
		// This uses each partition's own ID rather than its slot index, which relies on every
		// partition sitting at the slot of its ID. An all-null array gives -1, and so an empty
		// array.
		return Stream.of(partitions)
				.filter(Objects::nonNull)
				.mapToInt(IStorePartitionView::getPartitionId)
				.max()
				.orElse(-1);
	}

	protected void reattachTransition(final IVersionTreeRewriting.IVersionRewriteContext rewriteContext,
			final StoreVersion newVersion) {
		if (this.transition != null) {
			final StoreVersion nextVersion =
					rewriteContext.getRewrittenVersionForTransition(
							(StoreVersion) this.transition.getVersion());
			// A rewritten transition keeps only the link to the rewritten next version. Its drop
			// history is empty.
			final Map<Integer, DropHistory> emptyDropHistory = Collections.emptyMap();
			newVersion.setTransition(new StoreTransition(nextVersion, emptyDropHistory));
		}
	}

	@Override
	public IDictionaryProvider getDictionaryProvider() {
		return this.base.getDictionaryProvider();
	}

	/**
	 * Transition object holding which fields are used by drop conditions in every partition where
	 * the drop conditions was applied.
	 *
	 */
	protected static class StoreTransition extends ATransactionalVersion.Transition<StoreVersion>
			implements IInternalStoreVersion.IStoreTransition {

		/**
		 * For each partition where a drop was issued, what are the fields used by the drop conditions
		 * in that partition.<br>
		 * Maps the partition ID to the {@link IDropHistory information} for the partition.
		 */
		protected final Map<Integer, ? extends IInternalStoreVersion.IDropHistory> history;

		/**
		 * Constructs a {@link StoreTransition}.
		 *
		 * @param version The version to which the transition leads.
		 * @param history For each partition where a drop was issued, what are the fields used in the
		 *          drop.
		 */
		public StoreTransition(StoreVersion version, Map<Integer, ? extends IDropHistory> history) {
			super(version);
			this.history = history;
		}

		@Override
		public Map<Integer, ? extends IInternalStoreVersion.IDropHistory> getDropHistory() {
			return this.history;
		}

		@Override
		public String toString() {
			return "StoreTransition [history=" + this.history + "]";
		}
	}

	/**
	 * Structure holding information for a drop in a partition:<br>
	 * what fields were used during the drop
	 *
	 */
	protected static class DropHistory implements IInternalStoreVersion.IDropHistory {

		/** The fields used by the drop condition on a partition */
		protected final Set<TIntSet> dropConditionFields;

		/**
		 * Constructs a {@link DropHistory}.
		 *
		 * @param dropConditionFields The fields used during the drop.
		 */
		public DropHistory(Set<TIntSet> dropConditionFields) {
			this.dropConditionFields = dropConditionFields;
		}

		@Override
		public Set<TIntSet> getDropConditionFields() {
			return this.dropConditionFields;
		}

		@Override
		public String toString() {
			return "DropHistory [fields=" + this.dropConditionFields + "]";
		}
	}

}
