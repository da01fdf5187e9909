package com.ixdaro.database.datastore.private_.partitioning.select.impl;

import com.ixdaro.database.datastore.private_.query.plan.impl.IndexCompiledOperations;
import com.ixdaro.tech.core.internal.trove.impl.QIntSet;
import com.ixdaro.tech.partitioning.internal.IPartitioning;
import com.ixdaro.tech.partitioning.internal.select.IPartitionSelector;

import gnu.trove.set.TIntSet;

import java.util.List;
import java.util.Map;

/**
 * Partition selector for range operations on query optimized on index.
 * <p>
 * The selected partitions are the union of the possible partitions for every point
 * of the range operands, restricted to the available partitions.
 *
 */
public class MultiRangePartitionSelector implements IPartitionSelector {

	/** All the range operations that will be tested with the partitioning */
	protected final List<IndexCompiledOperations.RangeOperands> operands;
	/**
	 * Fields passed to the partitioning together with each point of the {@link #operands}.
	 */
	protected final int[] partitioningFields;
	/** The partitioning that will be used to select or discard partitions */
	protected final IPartitioning partitioning;

	/**
	 * Constructor of {@link MultiRangePartitionSelector}.
	 *
	 * @param operands {@link #operands}
	 * @param partitioning {@link #partitioning}
	 * @param indexFields {@link #partitioningFields}
	 */
	public MultiRangePartitionSelector(
			List<IndexCompiledOperations.RangeOperands> operands,
			IPartitioning partitioning,
			int[] indexFields) {
		super();
		this.operands = operands;
		this.partitioning = partitioning;
		// Kept as given. Its order must match the order of values in each point from forPoints.
		this.partitioningFields = indexFields;
	}

	@Override
	public TIntSet getPartitionsToRunOn(final TIntSet availablePartitions, final Map<String, Object> parameters) {
		final TIntSet result = new QIntSet(availablePartitions.size(), -1);


		for(final IndexCompiledOperations.RangeOperands range : this.operands) {
			// Every point of every range is sent to the partitioning and the results are unioned.
			// The cost grows with the number of points.
			IndexCompiledOperations.forPoints(
					range,
					parameters,
					point -> result.addAll(this.partitioning.getPossiblePartitionIds(this.partitioningFields, point))
			);
		}
		// Limits the union to the available partitions. With no operands or no points, the result
		// is empty.
		result.retainAll(availablePartitions);
		return result;
	}
}
