package com.ixdaro.database.datastore.private_.query.impl;

import com.ixdaro.database.datastore.internal.IStoreMetadata;
import com.ixdaro.database.datastore.internal.reference.IReferenceMetadata;
import com.ixdaro.database.datastore.private_.IDatastoreView;
import com.ixdaro.database.datastore.private_.IStorePartitionView;
import com.ixdaro.database.datastore.private_.impl.MultiVersionStorePartition;
import com.ixdaro.database.datastore.private_.partitioning.select.impl.SkipNonePartitionSelector;
import com.ixdaro.database.datastore.private_.query.ICompiledOperation;
import com.ixdaro.database.datastore.private_.query.plan.ICompiledIncomingReferenceOperation;
import com.ixdaro.database.datastore.private_.query.plan.ICompiledOwnReferenceOperation;
import com.ixdaro.database.datastore.private_.query.plan.ICompiledPartitionContentOperation;
import com.ixdaro.database.datastore.private_.query.plan.ICompiledPartitionOperation;
import com.ixdaro.database.datastore.private_.query.plan.ICompiledReferenceOperation;
import com.ixdaro.database.datastore.private_.query.plan.IExecutionPlanBuilder;
import com.ixdaro.database.datastore.private_.query.plan.ITreeStoreNode;
import com.ixdaro.database.datastore.private_.reference.IConcreteReference;
import com.ixdaro.tech.core.api.util.IPair;
import com.ixdaro.tech.core.api.util.Pair;
import com.ixdaro.tech.partitioning.internal.IPartitioning;
import com.ixdaro.tech.partitioning.internal.select.AndPartitionSelector;
import com.ixdaro.tech.partitioning.internal.select.IPartitionSelector;
import com.ixdaro.tech.records.api.IRecordFormat;

import gnu.trove.list.TIntList;
import gnu.trove.set.TIntSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Compiled representation of a search on a store, but prior to planning, i.e. without creating the {@link
 * IExecutionPlan}.
 */
public class CompiledStoreSearch implements ICompiledOperation {
	/** Name of the store where the search starts */
	protected final String rootStore;
	/**
	 * Path of the root store scan, identified by the id of the references to follow to reach the target. If empty,
	 * the target is equals to the root store (search in the root store).
	 */
	protected final TIntList path;
	/** Node in the execution plan tree for this search (without intermediary node) */
	protected final ITreeStoreNode node;

	/** Operations to be executed for each target (ordered based on the schedule plan) */
	protected final Collection<ICompiledPartitionOperation> operations;

	/**
	 * Constructor.
	 *
	 * @param rootStore Name of the root store
	 * @param path Path identifying the reference route to reach the targeted store
	 * @param node Node of the tree model of the execution plan
	 * @param operations Operations to execute
	 */
	public CompiledStoreSearch(
			String rootStore,
			TIntList path,
			ITreeStoreNode node,
			Collection<ICompiledPartitionOperation> operations) {
		this.rootStore = rootStore;
		this.path = path;
		this.node = node;
		this.operations = operations;
	}

	/**
	 * A selector can only be derived when the search scans the base store itself. Operations that
	 * return null add no restriction, so the result is never null for an empty path: it is the
	 * "skip none" selector, the single selector, or an AND of all of them.
	 */
	@Override
	public IPartitionSelector extractPartitionSelector(
			IPartitioning baseStorePartitioning,
			IRecordFormat baseStoreFormat) {
		// can only extract if the search is on the base store
		if (!path.isEmpty()) {
			// cannot extract any partition selector as the scanned store is not the base store
			return null;
		}

		// check all operations
		final List<IPartitionSelector> pss = new ArrayList<>(operations.size());

		for (ICompiledPartitionOperation operation : operations) {
			final IPartitionSelector ps =
					operation.extractPartitionSelector(baseStorePartitioning, baseStoreFormat);
			if (ps != null) {
				pss.add(ps);
			}
		}

		if (pss.isEmpty()) {
			// no operation with partition selector -> skip none of partitions
			return SkipNonePartitionSelector.INSTANCE;
		}

		if (pss.size() == 1) {
			// a single partition selector -> keep it
			return pss.get(0);
		} else {
			// several partition selector -> have them combined with "AND"
			return new AndPartitionSelector(pss);
		}
	}

	/**
	 * Consecutive content operations are batched into one content task per target. A batch is
	 * flushed when a reference operation is reached or when the last operation has been collected,
	 * so operation order is kept within each target.
	 */
	@Override
	public void plan(
			IDatastoreView datastoreView,
			TIntSet selectedPartitionIds,
			IExecutionPlanBuilder planBuilder) {
		// get the concrete instructions to apply to reach each target partition (to be executed within that partition)
		final Map<Integer, IPair<IStorePartitionView, List<IConcreteReference>>> targets =
				getTargets(datastoreView, selectedPartitionIds);

		// iterate on the operations + target to build the execution plan
		Collection<ICompiledPartitionContentOperation> contentOps = new ArrayList<>();

		int idx = 0;
		final int size = this.operations.size();
		for (final ICompiledPartitionOperation op : this.operations) {
			final boolean isContentOp = op.isContentOperation();
			// Without this flag, content operations after the last reference operation would never
			// be flushed.
			final boolean isLastOp = idx == size - 1;
			if (isContentOp) {
				contentOps.add((ICompiledPartitionContentOperation) op);
			}
			if ((!isContentOp || isLastOp) && !contentOps.isEmpty()) {
				// there was at least an operation collected prior to this one, need to create the node
				// (because either 1 operation is not a content operation, or this is the last operation of this scan)
				for (Map.Entry<Integer, IPair<IStorePartitionView, List<IConcreteReference>>> entry :
						targets.entrySet()) {
					final IStorePartitionView targetPartition = entry.getValue().getLeft();
					// A null partition comes from an infeasible path in getTargets. An empty task
					// is still added under the target id so that the plan has a node for that
					// partition.
					if (targetPartition == null) {
						// this entry has no direct partition to execute the content operations within
						// this implies that no rows will flow into this partition
						planBuilder.addEmptyContentTask(node, entry.getKey());
					} else {
						planBuilder.addContentTask(
								node,
								targetPartition,
								contentOps);
					}
				}
				// A new list is created rather than clearing this one, so the list already handed
				// to addContentTask is not altered by later additions.
				contentOps = new ArrayList<>();
			}

			// inject the reference operation
			if (!isContentOp) {
				final ICompiledReferenceOperation refOp = (ICompiledReferenceOperation) op;

				for (Map.Entry<Integer, IPair<IStorePartitionView, List<IConcreteReference>>> entry :
						targets.entrySet()) {
					final IStorePartitionView ownerPartition = entry.getValue().getLeft();
					if (ownerPartition == null) {
						// this entry has no direct partition to execute the reference operation
						// this implies that no rows will flow into this partition
						planBuilder.addEmptyContentTask(node, entry.getKey());
					} else {
						// An owning reference is resolved from the owner partition's own concrete
						// reference. An incoming reference instead receives every concrete
						// reference collected for this target.
						if (refOp.isOwning()) {
							final ICompiledOwnReferenceOperation ownOp = (ICompiledOwnReferenceOperation) op;
							// get the desired reference
							final IConcreteReference ref = ownerPartition.getConcreteReference(ownOp.getReferenceId());
							final IStorePartitionView targetPartition =
									datastoreView.getPartition(
											ref.getMetadata().getTargetStoreName(),
											ref.getTargetPartitionId());
							planBuilder.addOwnReferenceTask(
									node,
									ownerPartition,
									targetPartition,
									ownOp);
						} else {
							planBuilder.addIncomingReferenceTask(
									node,
									ownerPartition,
									entry.getValue().getRight(),
									(ICompiledIncomingReferenceOperation) op);
						}
					}
				}
			}

			// The index is only used to detect the last operation.
			idx++;
		}
	}

	/**
	 * Gets the targets of the compiled search based on the path and points of arrival specified.
	 *
	 * <p>
	 * There can be multiple reference entries used to reach the same target partition. Thus, when following the path
	 * from a row from the partition of the scanned store to the target partition, it can follow a different concrete
	 * path than one used previously.
	 *
	 * <p>
	 * Thus, for each target, all the intermediate concrete references used to reach the target are also returned (as
	 * the list of any start point (metadata + partition pair) that requires to realize the operations).
	 *
	 * @param datastoreView Instance of the datastore
	 * @param selectedPartitionIds Ids of the partitions selected to perform the search, in store where the search
	 * 		starts
	 * @return Map indicating for each target partition id, what is the resulting identification of the partition, and
	 * 		start points (references sharing a common source concrete metadata) that allow to reach that partition
	 */
	protected Map<Integer, IPair<IStorePartitionView, List<IConcreteReference>>> getTargets(
			final IDatastoreView datastoreView,
			final TIntSet selectedPartitionIds) {
		// get the range where to start the search in the starting store
		final Stream<? extends IStorePartitionView> rootPartitions =
				datastoreView.getPartitions(this.rootStore)
						.stream()
						.filter(p -> selectedPartitionIds.contains(p.getPartitionId()));

		// With an empty path, each selected root partition is its own target and needs no
		// references.
		if (this.path.isEmpty()) {
			return rootPartitions.collect(
					Collectors.toMap(
							IStorePartitionView::getPartitionId,
							p -> new Pair<>(p, Collections.emptyList())));
		} else {
			final Map<Integer, IPair<IStorePartitionView, List<IConcreteReference>>> map = new HashMap<>();

			rootPartitions.forEach(partition -> {
				IStorePartitionView target = partition;
				IConcreteReference ref = null;
				boolean completePath = true;
				int i = 0;
				// The update clause sets completePath after each hop, so the loop stops right
				// after a hop that lands on no partition, with i already past that hop. For
				// example, with 3 references where the second hop finds no partition, i is 2 and
				// one hop remains to be simulated.
				for (final int end = this.path.size(); i < end && completePath; i++, completePath = target != null) {
					final int value = this.path.get(i);
					// follow the path and navigate from one partition to the next
					ref = target.getConcreteReference(value);
					// check if target exists
					target = datastoreView.getPartition(
							ref.getMetadata()
									.getTargetStoreName(),
							ref.getTargetPartitionId());
				}

				// resolve having the full path or the path is infeasible

				if (completePath) {
					// References reaching the same target partition id from different root
					// partitions are grouped under one entry. The first resolved target view is
					// kept.
					if (ref != null) {
						final IStorePartitionView finalTarget = target;
						map
								.compute(
										ref.getTargetPartitionId(),
										(k, v) -> v == null || v.getLeft() == null
												? new Pair<>(finalTarget, new ArrayList<>())
												: v)
								.getRight()
								.add(ref);
					}

				} else {
					// compute the partition id the path points to and simulate the remaining traversal
					IReferenceMetadata nextRefMetadata = ref.getMetadata();
					// The remaining hops are followed on metadata only, starting from the id the
					// failed hop pointed to. This yields the partition id the full path would
					// reach, so an empty entry can be planned for it.
					int finalPartitionId = ref.getTargetPartitionId();
					for (final int end = this.path.size(); i < end; i++) {
						final IStoreMetadata targetMetadata = nextRefMetadata.getTargetStoreMetadata();
						nextRefMetadata = targetMetadata.getReferencesMetadata().get(this.path.get(i));

						finalPartitionId = MultiVersionStorePartition.getTargetPartitionId(
								nextRefMetadata,
								targetMetadata,
								finalPartitionId);
					}
					// add an empty entry for the final partition id
					map.computeIfAbsent(
							finalPartitionId,
							k -> new Pair<>(null, Collections.emptyList()));
				}
			});
			return map;
		}
	}

	@Override
	public String toString() {
		return "CompiledStoreSearch [path=" + this.path + ", node=" + this.node + ", operations=" + this.operations
				+ "]";
	}
}
