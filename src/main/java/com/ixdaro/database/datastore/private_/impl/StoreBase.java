package com.ixdaro.database.datastore.private_.impl;

import com.ixdaro.database.datastore.api.transaction.DatastoreTransactionException;
import com.ixdaro.database.datastore.internal.IStoreMetadata;
import com.ixdaro.database.datastore.private_.IInsertionTimeUpdateWhereInfo;
import com.ixdaro.database.datastore.private_.IMultiVersionStorePartition;
import com.ixdaro.database.datastore.private_.IStoreBase;
import com.ixdaro.database.datastore.private_.IUpdateWhereInfo;
import com.ixdaro.database.datastore.private_.pool.IPartitionThreadPoolFactory;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.internal.pool.impl.ATasksPerNumaNode;
import com.ixdaro.tech.chunks.internal.pool.impl.TasksPerNumaNode;
import com.ixdaro.tech.chunks.internal.vectors.IInternalVector;
import com.ixdaro.tech.concurrency.internal.cancellable.impl.CancellableCountedCompleter;
import com.ixdaro.tech.dictionaries.api.IDictionary;
import com.ixdaro.tech.dictionaries.api.IDictionaryProvider;
import com.ixdaro.tech.records.api.IRecordFormat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CountedCompleter;
import java.util.stream.Stream;

import lombok.Getter;

/**
 * Holds the store's partitions by id, with null gaps allowed, and its UpdateWhere triggers, which
 * are kept sorted by ascending priority.
 */
public class StoreBase implements IStoreBase {

	/** The internal components of the store. */
	@Getter
	protected final StoreInternals storeInternals;

	/** The metadata of the store. */
	@Getter
	protected final IStoreMetadata metadata;

	/** The partitions of this store, indexed by partition ID. */
	protected MultiVersionStorePartition[] partitions;

	/** The maximum ID in the {@link #partitions array of partitions}. */
	@Getter
	protected int maxPartitionId;

	/** The {@link IUpdateWhereInfo}'s to use when doing the UpdateWhere at commit time. */
	@Getter
	protected final List<IUpdateWhereInfo> commitTimeUpdateWhereTriggers = new ArrayList<>();

	/** The {@link IInsertionTimeUpdateWhereInfo}'s to use when doing the UpdateWhere at transaction time. */
	@Getter
	protected final List<IInsertionTimeUpdateWhereInfo> insertionTimeUpdateWhereTriggers = new ArrayList<>();

	/** Whether an initial transaction is still possible on this store. */
	protected volatile boolean isInitialTransactionPossible;

	/**
	 * Constructor.
	 *
	 * @param metadata the metadata of the store
	 * @param storeInternals the internals of the store
	 */
	public StoreBase(final IStoreMetadata metadata, final StoreInternals storeInternals) {
		// A new store starts with no partitions, so maxPartitionId is -1 and an initial
		// transaction is still allowed.
		this(metadata, storeInternals, new MultiVersionStorePartition[0], true);
	}

	/**
	 * Constructor.
	 *
	 * @param metadata the metadata of the store
	 * @param storeInternals the internals of the store
	 * @param partitions the partitions of the store
	 * @param isInitialTransactionPossible {@code true} if initial load is possible for this store
	 */
	protected StoreBase(IStoreMetadata metadata, StoreInternals storeInternals,
			MultiVersionStorePartition[] partitions, boolean isInitialTransactionPossible) {
		this.metadata = metadata;
		this.storeInternals = storeInternals;
		this.partitions = partitions;
		this.maxPartitionId = computeMaxPartitionId(this.partitions);
		this.isInitialTransactionPossible = isInitialTransactionPossible;
	}

	/**
	 * Compute the maximum partition id.
	 *
	 * @param partitions the partitions
	 * @return the maximum id
	 */
	protected static int computeMaxPartitionId(MultiVersionStorePartition[] partitions) {
		// Returns -1 when the array is empty or every slot is null, so loops bounded by
		// maxPartitionId then run zero times.
		return Stream.of(partitions)
				.filter(Objects::nonNull)
				.mapToInt(MultiVersionStorePartition::getPartitionId)
				.max()
				.orElse(-1);
	}

	/**
	 * Getter of the dictionaries where the data is converted.
	 *
	 * @return the dictionaries
	 */
	protected IDictionaryProvider getDictionaryProvider() {
		return this.storeInternals.getDictionaryProvider();
	}

	@Override
	public IPartitionThreadPoolFactory getPoolFactory() {
		// The metadata is built with the store's IPartitionThreadPoolFactory as its pool provider.
		return (IPartitionThreadPoolFactory) this.metadata.getPartitionThreadPoolProvider();
	}

	/**
	 * Getter of a partition.
	 *
	 * @param partitionId the id of the partition
	 * @return the expected partition or {@code null} if it does not exist
	 */
	public MultiVersionStorePartition getPartition(int partitionId) {
		// Ids past the array end give null, but a negative id throws
		// ArrayIndexOutOfBoundsException.
		if (partitionId >= this.partitions.length) {
			return null;
		} else {
			return this.partitions[partitionId];
		}
	}

	@Override
	public ATasksPerNumaNode compress(boolean destroyOnly) {
		var result = TasksPerNumaNode.empty();
		for (IMultiVersionStorePartition partition : partitions) {
			if (partition != null) {
				// Compression work is grouped by the NUMA node of each partition's mixed-workload
				// pool.
				result.merge(partition.getMixedWorkloadPool().getNumaNode(), partition.compress(destroyOnly));
			}
		}
		compressDictionarizedVectors(result);
		return result;
	}

	/**
	 * Update the given task wrapper with actions to compress dictionaries.
	 *
	 * @param tasks the task wrapper to update
	 */
	protected void compressDictionarizedVectors(final TasksPerNumaNode tasks) {
		final IRecordFormat format = getMetadata().getStoreFormat().getRecordFormat();
		for (int field = 0; field < format.getFieldCount(); field++) {
			final int fieldType = format.getType(field);
			// Only dictionarized fields whose undictionarized type is an off-heap vector have
			// dictionary entries to collect.
			if (Types.isDictionarized(fieldType) && Types
					.isOffHeapVector(Types.undictionarize(fieldType))) {
				@SuppressWarnings("unchecked")
				IDictionary<IVector> dic = (IDictionary<IVector>) getDictionaryProvider().getDictionary(field);
				tasks.add(() -> {
					// The dictionary size is read when the task runs, not when it is queued.
					int size = dic.size();
					for (int pos = 0; pos < size; pos++) {
						var v = dic.read(pos);
						// Null entries are skipped. Any other non-null entry that is not an
						// IInternalVector fails the whole task.
						if (v instanceof IInternalVector internalVector) {
							internalVector.collect();
						} else if (v != null) {
							throw new IllegalStateException(
									"All vectors that are pushed into ActivePivot must implement "
											+ IInternalVector.class.getName() + ". Was " + v);
						}
					}
				});
			}
		}
	}

	/**
	 * Utility method to submit an action for each partition.
	 *
	 * @param sync Sync to use to synchronize the actions
	 * @param action the action to run for each partition with a thread of partition
	 */
	protected void submitForEachPartition(
			final CountedCompleter<?> sync,
			final IPartitionAction action) {
		// Slots are indexed directly without a bounds check, so maxPartitionId must be below
		// partitions.length.
		for (int p = 0; p <= this.maxPartitionId; p++) {
			final MultiVersionStorePartition partition = this.partitions[p];
			if (partition != null) {
				final CancellableCountedCompleter<Void> task = new CancellableCountedCompleter<Void>(sync) {
					private static final long serialVersionUID = 60_104L;

					@Override
					protected void computeSafely() {
						action.run(this, partition);
					}
				};
				// The pending count is raised before submitting, so sync already counts this task
				// and cannot complete before it finishes.
				sync.addToPendingCount(1);
				partition.getMixedWorkloadPool().getTransactionPool().submit(task);
			}
		}
	}

	/**
	 * Registers a new {@link IUpdateWhereInfo} trigger in this store.
	 *
	 * @param triggerInfo the trigger info to add
	 * @throws DatastoreTransactionException if the trigger name already exists
	 */
	protected void registerCommitTimeUpdateWhereTrigger(IUpdateWhereInfo triggerInfo) throws DatastoreTransactionException {
		registerUpdateWhereTrigger(triggerInfo, this.commitTimeUpdateWhereTriggers);
	}

	/**
	 * Registers a new {@link IInsertionTimeUpdateWhereInfo} trigger in this store.
	 *
	 * @param triggerInfo the trigger info to add
	 * @throws DatastoreTransactionException if the trigger name already exists
	 */
	protected void registerInsertionTimeUpdateWhereTrigger(IInsertionTimeUpdateWhereInfo triggerInfo) throws DatastoreTransactionException {
		registerUpdateWhereTrigger(triggerInfo, this.insertionTimeUpdateWhereTriggers);
	}

	/**
	 * Registers the new {@link IUpdateWhereInfo} trigger in the provided existing triggers list.
	 *
	 * @param <T> The type of {@link IUpdateWhereInfo} to register
	 * @param triggerInfo the trigger info to add
	 * @param existingTriggers the correct list among {@link #commitTimeUpdateWhereTriggers} and
	 * {@link #insertionTimeUpdateWhereTriggers} to check for name and register the trigger to
	 * @throws DatastoreTransactionException if the trigger name already exists
	 */
	protected <T extends IUpdateWhereInfo> void registerUpdateWhereTrigger(T triggerInfo, List<T> existingTriggers)
			throws DatastoreTransactionException {
		// Check that trigger name does not exist yet
		for (T updateWhereStoreInfo : existingTriggers) {
			// The duplicate check runs before any change, so on failure the list is untouched. A
			// trigger with a null name throws NullPointerException here.
			if (triggerInfo.getName().equals(updateWhereStoreInfo.getName())) {
				throw new DatastoreTransactionException(String.format(
						"There is already a trigger with requested name %s in the trigger list of store %s.",
						triggerInfo.getName(),
						getMetadata().getName()));
			}
		}
		// What is the position of the new trigger to add ?
		// The update where are sorted by priority
		int newTriggerIndex = 0;
		// Advances while existing priorities are lower, so the new trigger goes before existing
		// ones of equal priority. Priorities [1, 3, 5] plus a new 3 give index 1.
		for (Iterator<T> updateWhereTriggersIterator = existingTriggers
				.iterator(); updateWhereTriggersIterator.hasNext()
				&& (updateWhereTriggersIterator.next().getPriority() < triggerInfo
				.getPriority()); newTriggerIndex++) {
			// do nothing here
		}
		// Inserting at that index keeps the list in ascending priority order.
		existingTriggers.add(newTriggerIndex, triggerInfo);
	}

	/**
	 * Unregisters a {@link IUpdateWhereInfo} trigger in this store in the correct list
	 * {@link #insertionTimeUpdateWhereTriggers} or {@link #commitTimeUpdateWhereTriggers} given the
	 * trigger type.
	 *
	 * @param triggerName Name of trigger to delete
	 * @param insertionTimeTrigger true if the trigger is an {@link IInsertionTimeUpdateWhereInfo} or
	 * false if it is a {@link IUpdateWhereInfo}
	 * @throws DatastoreTransactionException if no trigger with the provided name is registered
	 */
	protected void unregisterUpdateWhereTrigger(String triggerName, boolean insertionTimeTrigger)
			throws DatastoreTransactionException {
		List<? extends IUpdateWhereInfo> triggers =
				insertionTimeTrigger ? insertionTimeUpdateWhereTriggers : commitTimeUpdateWhereTriggers;
		// Check that trigger to delete does exist
		int indexToRemove = -1;
		int index = 0;
		// Only the first trigger with the name is found, which is the only one because
		// registration rejects duplicate names.
		for (IUpdateWhereInfo updateWhereStoreInfo : triggers) {
			if (triggerName.equals(updateWhereStoreInfo.getName())) {
				indexToRemove = index;
				break;
			}
			index++;
		}

		if (indexToRemove < 0) {
			throw new DatastoreTransactionException(String.format(
					"There is no registered trigger with name %s in the trigger list of store %s.",
					triggerName,
					getMetadata().getName()));
		}
		// Removal is by index, which also works on the wildcard-typed list.
		triggers.remove(indexToRemove);
	}

	/**
	 * Returns whether this store can still be loaded by an initial transaction.
	 *
	 * @return {@code true} if possible for initial load
	 */
	public boolean isInitialTransactionPossible() {
		return this.isInitialTransactionPossible;
	}

	/**
	 * Marks this store as impossible to use for initial load.
	 */
	public void markInitialTransactionAsImpossible() {
		// The flag is volatile so other threads see the change. This class offers no way to set it
		// back to true.
		this.isInitialTransactionPossible = false;
		for (IMultiVersionStorePartition partition : this.partitions) {
			if (partition != null) {
				partition.markInitialTransactionAsImpossible();
			}
		}
	}

	/**
	 * Functional interface to run an action of a store partition.
	 */
	@FunctionalInterface
	public interface IPartitionAction {

		/**
		 * Runs this action.
		 *
		 * @param completer The current completer
		 * @param partition The relevant partition
		 */
		void run(CountedCompleter<?> completer, MultiVersionStorePartition partition);
	}
}
