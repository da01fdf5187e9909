package com.ixdaro.database.datastore.private_.query.plan;

import com.ixdaro.database.api.query.IPartitionedResultAcceptor;
import com.ixdaro.database.datastore.private_.IStorePartitionView;
import com.ixdaro.database.datastore.private_.reference.IConcreteReference;

import java.util.Collection;

/** Builds an {@link ExecutionPlan}. */
public interface IExecutionPlanBuilder {

	/**
	 * Add an empty task that alters the current matching rows for a given partitioning before the
	 * handling of a store in a query (after the {@link #addContentTask(ITreeStoreNode,
	 * IStorePartitionView, Collection)}, before the {@link #addOwnReferenceTask(ITreeStoreNode,
	 * IStorePartitionView, IStorePartitionView, ICompiledOwnReferenceOperation)}/{@link
	 * #addIncomingReferenceTask(ITreeStoreNode, IStorePartitionView, Collection,
	 * ICompiledIncomingReferenceOperation)}).
	 *
	 * @param node Node corresponding to the current partitioning.
	 * @param partitioningId Id of the partitioning used.
	 */
	void addEmptyContentTask(final ITreeStoreNode node, final int partitioningId);

	/**
	 * Add a task that filters the matching rows for a given partition of a given partitioning before
	 * navigating the hierarchy.
	 *
	 * @param node Node of the store containing the partition.
	 * @param partition Handled partition of the store.
	 * @param subOperations Compiled operations to execute.
	 */
	void addContentTask(
			final ITreeStoreNode node,
			final IStorePartitionView partition,
			final Collection<ICompiledPartitionContentOperation> subOperations);

	/**
	 * Add a task to navigate through an own reference.
	 *
	 * @param fromStoreNode Store the reference comes from.
	 * @param fromPartition Partition containing rows matching the query.
	 * @param toPartition Current partition, with rows that matches.
	 * @param operation Operation corresponding to the navigation of the reference.
	 */
	void addOwnReferenceTask(
			final ITreeStoreNode fromStoreNode,
			final IStorePartitionView fromPartition,
			final IStorePartitionView toPartition,
			final ICompiledOwnReferenceOperation operation);

	/**
	 * Add a task to navigate through multiple not owning reference.
	 *
	 * @param fromNavigatedStoreNode Owning store node.
	 * @param fromPartition Partition containing rows matching the query.
	 * @param toPartitions Partitions of the not owning store.
	 * @param operation Operation that navigates through the references.
	 */
	void addIncomingReferenceTask(
			final ITreeStoreNode fromNavigatedStoreNode,
			final IStorePartitionView fromPartition,
			final Collection<IConcreteReference> toPartitions,
			final ICompiledIncomingReferenceOperation operation);

	/**
	 * Add a task to get the concrete result of a query for a given partition.
	 *
	 * @param partition Handled partition.
	 * @param acceptor Result acceptor.
	 */
	void addResultAcceptorTask(final IStorePartitionView partition, final IPartitionedResultAcceptor acceptor);

	/**
	 * Add a task to allow the given {@link IPartitionedResultAcceptor} to complete the retrieval of
	 * results for the given {@link IStorePartitionView} (for instance, release allocated resources).
	 *
	 * @implNote It is typically added as a task with no dependency.
	 * @param partition Handled partition.
	 * @param acceptor Result acceptor.
	 */
	void addEmptyCompletionTaskForPartition(
			final IStorePartitionView partition,
			final IPartitionedResultAcceptor acceptor);

	/**
	 * Build the execution plan.
	 *
	 * @return Execution plan.
	 */
	ExecutionPlan build();
}
