package com.ixdaro.database.datastore.private_.query.plan.impl;

import com.ixdaro.database.datastore.private_.IStorePartitionView;
import com.ixdaro.database.datastore.private_.partitioning.select.impl.MultiPositionUniquePartitionSelector;
import com.ixdaro.database.datastore.private_.query.plan.ICompiledPartitionContentOperation;
import com.ixdaro.database.datastore.private_.query.plan.condition.IDictionaryOperand;
import com.ixdaro.database.datastore.private_.query.plan.condition.IIndexOperation;
import com.ixdaro.tech.bitmap.internal.IBitmap;
import com.ixdaro.tech.partitioning.internal.IPartitioning;
import com.ixdaro.tech.partitioning.internal.select.IPartitionSelector;
import com.ixdaro.tech.records.api.IRecordFormat;

import gnu.trove.set.TIntSet;

import java.util.List;
import java.util.Map;

/**
 * Compiled index disjoined lookup.
 *
 */
public abstract class AIndexDisjoinedLookupCompiledOperation
		implements
		ICompiledPartitionContentOperation,
		IIndexOperation {

	/** Disjoined lookup operations, one array of operands per lookup. */
	protected final List<IDictionaryOperand[]> extractors;
	/**
	 * Identifies the index that every lookup of this operation is run against.
	 */
	protected final int indexId;
	/**
	 * Field positions of the index, also used to decide whether partitions can be skipped.
	 */
	protected final int[] fieldIndexes;

	/**
	 *
	 * @param indexId the index to perform the lookup operations on.
	 * @param extractors <p>
	 *        Disjoined lookup operations.
	 *        </p>
	 *        <p>
	 *        The disjonction is performed by the outer list: a tuple is matching if at least one of the
	 *        inner arrays matches it.
	 *        </p>
	 *        <p>
	 *        A lookup operation is an ordered array of {@link IDictionaryOperand}: index <code>i</code>
	 *        describes the possible values of the field at position <code>i</code> in the tuple that
	 *        is to be looked up.
	 *        </p>
	 * @param fieldIndexes the positions of the indexed fields.
	 */
	protected AIndexDisjoinedLookupCompiledOperation(
			final int indexId,
			final List<IDictionaryOperand[]> extractors,
			final int[] fieldIndexes) {
		this.indexId = indexId;
		this.extractors = extractors;
		this.fieldIndexes = fieldIndexes;
	}

	/**
	 * Retrieves the lookup tuple corresponding to the given parameters.
	 *
	 * @return The lookup tuple, or an empty array if one of the operands has no position for the
	 *         parameters.
	 */
	protected int[] getLookupPoint(final IDictionaryOperand[] operands, final Map<String, Object> parameters) {
		// One dictionary position per operand, in operand order.
		final int[] lookupPoint = new int[operands.length];
		for (int i = 0; i < lookupPoint.length; i++) {
			final TIntSet positions = operands[i].getPositions(parameters);
			// An operand with no position means this lookup cannot match. The empty array signals
			// that, so callers must check its length before using it as a point.
			if (positions.isEmpty()) {
				return new int[0];
			}
			// Each operand must resolve to exactly one position; only the first is read.
			assert positions.size() == 1;
			lookupPoint[i] = operands[i].getPositions(parameters).iterator().next();
		}
		return lookupPoint;
	}

	@Override
	public IPartitionSelector extractPartitionSelector(IPartitioning baseStorePartitioning,
			IRecordFormat format) {
		// A partition selector is only returned when the partitioning can skip partitions on the
		// indexed fields. Otherwise null leaves every partition to be searched.
		if (baseStorePartitioning.canSkipPartitions(this.fieldIndexes)) {
			// Use the partitioning to reduce the number of partitions to scan.
			return new MultiPositionUniquePartitionSelector(
					this.fieldIndexes,
					baseStorePartitioning,
					this.extractors);
		}
		return null;
	}

	@Override
	public boolean isContentOperation() {
		return true;
	}

	@Override
	public int getIndexId() {
		return this.indexId;
	}

	@Override
	public IBitmap search(
			final IStorePartitionView target,
			final IBitmap filter,
			final Map<String, Object> parameters) {
		// Requires at least one extractor, since get(0) throws on an empty list. The result is the
		// union of every lookup, each restricted by the same filter.
		IBitmap rows = searchSingleOperand(target, filter, parameters, this.extractors.get(0));
		for (final IDictionaryOperand[] operand : this.extractors.stream().skip(1).toList()) {
			rows = rows.or(searchSingleOperand(target, filter, parameters, operand));
		}
		return rows;
	}

	/**
	 * Searches a single conjunctive lookup, one operand per indexed field.
	 */
	protected abstract IBitmap searchSingleOperand(
			IStorePartitionView target,
			IBitmap filter,
			Map<String, Object> parameters,
			IDictionaryOperand[] operand);
}
