package com.ixdaro.database.datastore.private_.partitioning.select.impl;

import com.ixdaro.database.datastore.private_.query.plan.condition.IDictionaryOperand;
import com.ixdaro.tech.core.internal.trove.impl.QIntSet;
import com.ixdaro.tech.partitioning.internal.IPartitioning;
import com.ixdaro.tech.partitioning.internal.select.IPartitionSelector;

import gnu.trove.set.TIntSet;

import java.util.Map;

/**
 * Partition selector for queries optimized on index, selecting the possible partitions
 * for each position extracted for a single field.
 *
 */
public class PositionMultiplePartitionSelector implements IPartitionSelector {

	/**
	 * Partitioning on which the selector will select the partition.
	 */
	protected final IPartitioning partitioning;

	/**
	 * Provider of the set of positions to test with
	 * {@link IPartitioning#getPossiblePartitionIds(int[], int[]) the partitioning}.
	 */
	protected final IDictionaryOperand extractor;

	/**
	 * Position of the field within the index and its partitioning
	 */
	protected final int fieldIndex;

	/**
	 * Creates a {@link PositionMultiplePartitionSelector}.
	 *
	 * @param extractor the {@link #extractor}
	 * @param partitioning the {@link #partitioning}
	 * @param fieldIndex the {@link #fieldIndex}
	 */
	public PositionMultiplePartitionSelector(
			IDictionaryOperand extractor,
			IPartitioning partitioning,
			int fieldIndex) {
		super();
		this.extractor = extractor;
		this.partitioning = partitioning;
		this.fieldIndex = fieldIndex;
	}

	@Override
	public TIntSet getPartitionsToRunOn(TIntSet availablePartitions, final Map<String, Object> parameters) {
		final TIntSet result = new QIntSet(availablePartitions.size(), -1);

		final int[] fields = {this.fieldIndex};
		// One single-element array is reused for every position. Each call sees only the current
		// value.
		final int[] values = new int[1];

		// This is checked only when assertions are enabled. Otherwise a non-skippable field goes
		// straight to getPossiblePartitionIds.
		assert this.partitioning.canSkipPartitions(fields);
		this.extractor.getPositions(parameters).forEach(value -> {
			values[0] = value;
			result.addAll(this.partitioning.getPossiblePartitionIds(fields, values));
			// Returning true keeps the iteration going over all extracted positions.
			return true;
		});

		// If the extractor yields no positions, the result is empty.
		result.retainAll(availablePartitions);

		return result;
	}
}
