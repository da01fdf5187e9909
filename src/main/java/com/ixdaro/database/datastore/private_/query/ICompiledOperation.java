package com.ixdaro.database.datastore.private_.query;

import com.ixdaro.database.datastore.private_.IDatastoreView;
import com.ixdaro.database.datastore.private_.query.plan.IExecutionPlanBuilder;
import com.ixdaro.tech.partitioning.internal.IPartitioning;
import com.ixdaro.tech.partitioning.internal.select.IPartitionSelector;
import com.ixdaro.tech.records.api.IRecordFormat;

import gnu.trove.set.TIntSet;

import jakarta.annotation.Nullable;

/**
 * An interface to handle execution stages of operations defined as a lambda by reusing the plan
 * builder used to execute the {@link ICompiledQuery compiled queries}.
 *
 */
public interface ICompiledOperation {

	/**
	 * Extract the partitions involved in the execution of the query based on the provided
	 * partitioning. This method should be used for initial but optimized filtering over which
	 * <i>not</i> returned partitions will not be
	 * {@link #plan(IDatastoreView, TIntSet, IExecutionPlanBuilder) planned} (and consequently
	 * executed).
	 *
	 * @param masterPartitioning used when restricting the query requires to be aware of a field's
	 *            partitioning
	 * @param recordFormat used when restricting the query and the partitioning requires to be
	 *            aware of the format
	 * @return {@link IPartitionSelector partitions} or <code>null</code> if no simple partitioning
	 *         can be found
	 */
	@Nullable
	IPartitionSelector extractPartitionSelector(IPartitioning masterPartitioning,
			IRecordFormat recordFormat);

	/**
	 * Write the actual execution plan over the specified partitions based on the snapshot data.
	 *
	 * @param view the view represents a consistent instantiation of underlying {@link IStore}
	 * @param partitions the partitions on which the operation is planned, as restricted by
	 *            {@link #extractPartitionSelector(IPartitioning, IRecordFormat)}
	 * @param planBuilder the planner in which the steps should be added
	 */
	void plan(IDatastoreView view, TIntSet partitions,
			IExecutionPlanBuilder planBuilder);

}
