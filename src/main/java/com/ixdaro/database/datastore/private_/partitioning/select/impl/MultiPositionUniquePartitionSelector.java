package com.ixdaro.database.datastore.private_.partitioning.select.impl;

import com.ixdaro.database.datastore.private_.query.plan.condition.IDictionaryOperand;
import com.ixdaro.tech.core.internal.trove.impl.QIntSet;
import com.ixdaro.tech.core.internal.util.ArrayUtil;
import com.ixdaro.tech.partitioning.internal.IPartitioning;
import com.ixdaro.tech.partitioning.internal.select.IPartitionSelector;

import gnu.trove.list.array.TIntArrayList;
import gnu.trove.set.TIntSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Partition selector for queries optimized on index, using the first position extracted
 * for each index field that is also a partitioning field.
 * <p>
 * For each list of operands, the extracted positions are used to ask the {@link IPartitioning}
 * for the possible partitions. The union of these partitions, restricted to the available
 * partitions, is returned. If no partition remains, an empty set is returned.
 *
 */
public class MultiPositionUniquePartitionSelector implements IPartitionSelector {

	/**
	 * Partitioning on which the selector will select the partition.
	 */
	protected final IPartitioning partitioning;

	/**
	 * Provider of the set of positions to test with
	 * {@link IPartitioning#getPossiblePartitionIds(int[], int[]) the partitioning}.
	 */
	protected final List<IDictionaryOperand[]> extractors;

	/**
	 * Fields of the index that are also partitioning fields, in the order of the
	 * positions extracted by {@link #extractors}.
	 */
	protected final int[] partitioningIndexFields;

	/**
	 * Creates a {@link MultiPositionUniquePartitionSelector}.
	 *
	 * @param indexFields all the fields of the index, in the same order as the operands
	 * @param partitioning the {@link #partitioning}
	 * @param operands list of operands allowing to retrieve the selected position of each
	 *                 field of the index
	 */
	public MultiPositionUniquePartitionSelector(
			int[] indexFields,
			IPartitioning partitioning,
			List<IDictionaryOperand[]> operands) {
		super();
		this.partitioning = partitioning;

		// These are positions within indexFields, and within each operand array, of the index
		// fields that are also partitioning fields. Example: indexFields [4, 7, 9] with
		// partitioning fields [9, 4] gives intersection [0, 2] and partitioningIndexFields [4, 9].
		final int[] intersection = intersectIndexes(indexFields, partitioning.getPartitioningFields());
		this.partitioningIndexFields = Arrays.stream(intersection)
				.map(index -> indexFields[index])
				.toArray();

		final List<IDictionaryOperand[]> partitioningSelectors = new ArrayList<>();
		for (IDictionaryOperand[] operand : operands) {
			// Each operand array is cut down to the same positions, so extractors[k][j] gives
			// positions for partitioningIndexFields[j]. Each array must be at least as long as
			// indexFields.
			partitioningSelectors.add(Arrays.stream(intersection).mapToObj(i -> operand[i]).toArray(IDictionaryOperand[]::new));
		}
		this.extractors = partitioningSelectors;
	}

	/**
	 * Returns, in order, the positions in {@code indexes} of the values that are also
	 * contained in {@code fields}.
	 *
	 * @return the positions in {@code indexes} of the values found in {@code fields}.
	 *
	 * @implSpec If {@code indexes = ["a", "c", "e", "z"]}
	 *           and {@code fields = ["a", "b", "c", "d", "e"]},
	 *           then it has to return {@code [0, 1, 2]} because
	 *           <ul>
	 *           <li>{@code a} is the element at index {@code 0} in {@code indexes}</li>
	 *           <li>{@code c} is the element at index {@code 1} in {@code indexes}</li>
	 *           <li>{@code e} is the element at index {@code 2} in {@code indexes}</li>
	 *           </ul>
	 */
	protected static int[] intersectIndexes(final int[] indexes, final int[] fields) {
		final TIntArrayList matches = new TIntArrayList();
		// Matches keep the order of indexes, not of fields.
		for (int i = 0; i < indexes.length; i++) {
			if (ArrayUtil.contains(fields, indexes[i])) {
				matches.add(i);
			}
		}
		return matches.toArray();
	}

	@Override
	public TIntSet getPartitionsToRunOn(TIntSet availablePartitions, final Map<String, Object> parameters) {
		final TIntSet result = new QIntSet(availablePartitions.size(), -1);

		for (IDictionaryOperand[] singleExtractors : this.extractors) {
			final int[] values = getValueAtIndexFields(
					singleExtractors ,
					parameters);
			// An empty array means some field had no position, so this operand list adds no
			// partition. If every list is empty, the returned set is empty.
			if (values.length != 0) {
				result.addAll(this.partitioning.getPossiblePartitionIds(this.partitioningIndexFields, values));
			}
		}
		// The union may name partitions the caller did not offer. This keeps only the available
		// ones.
		result.retainAll(availablePartitions);

		return result;
	}

	/**
	 * Gets the value of the fields in the input {@code extractors} and return them in an array with the
	 * same size as the partitioning index.
	 *
	 * @param extractors the operands giving the positions of the partitioning index fields
	 * @param parameters the query parameters
	 *
	 * @return an array with all the values. If one of the indexed fields has no position this returns an empty array.
	 */
	protected int[] getValueAtIndexFields(
			final IDictionaryOperand[] extractors,
			final Map<String, Object> parameters) {
		final int[] values = new int[this.partitioningIndexFields.length];
		for (int i = 0; i < this.partitioningIndexFields.length; i++) {
			final TIntSet positions = extractors[i].getPositions(parameters);
			if(positions.isEmpty()) {
				// if one of the parameters is empty, this optimization cannot be used.
				return new int[] {};
			}
			// Only the first position in the set's iteration order is used, and any others are
			// ignored.
			values[i] = positions.iterator().next();
		}
		return values;
	}
}
