/*
 * Holds the fields an adaptive partitioning depends on but answers every value-based question
 * negatively. A record cannot be mapped to a partition, the cardinality is unknown, no field
 * counts as partitioned by value, and pruning finds no candidate ids. The field array is cloned on
 * the way in and on the way out. Equality, hashing, reduction and translation all work from that
 * array alone.
 */
package com.ixdaro.tech.partitioning.internal.impl;

import com.ixdaro.tech.chunks.api.arrays.IPositionalReader;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.DefaultMemoryStatistic;
import com.ixdaro.tech.partitioning.api.AdaptivePartitioningDescription;
import com.ixdaro.tech.partitioning.internal.IFieldNameSupplier;
import com.ixdaro.tech.partitioning.internal.IPartitioning;
import com.ixdaro.tech.partitioning.internal.visitor.IPartitioningVisitor;
import gnu.trove.map.TIntIntMap;
import gnu.trove.map.hash.TIntIntHashMap;
import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;
import java.io.Serial;
import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * Adaptive partitioning: the fields are known but the partitions are decided by the data source,
 * so records cannot be mapped to a partition from their values.
 */
public class AdaptivePartitioning implements IPartitioning {

	@Serial
	private static final long serialVersionUID = 1L;

	/** The fields. */
	protected final int[] fields;

	/**
	 * @param fields the fields the partitions depend on
	 */
	public AdaptivePartitioning(final int[] fields) {
		// The clone stops later writes to the caller's array from changing this partitioning's
		// fields or its hash code.
		this.fields = fields.clone();
	}

	@Override
	public <T> T accept(final IPartitioningVisitor<T> visitor) {
		return visitor.visit(this);
	}

	@Override
	@SuppressWarnings("removal")
	public int getMaxPartitionId() {
		// The partition ids have no known bound here, so the largest int stands as the maximum.
		return Integer.MAX_VALUE;
	}

	@Override
	public int getCardinality() {
		return UNKNOWN_CARDINALITY;
	}

	@Override
	public int getPartitionId(final IPositionalReader reader) {
		// Every call fails, so records of this partitioning must be routed by some other means
		// than this method.
		throw new UnsupportedOperationException(
				"An adaptive partitioning cannot compute the partition of a record: " + this);
	}

	@Override
	public int[] getPartitioningFields() {
		return this.fields.clone();
	}

	@Override
	public boolean canSkipPartitions(final int[] values) {
		return false;
	}

	@Override
	public boolean isPartitionedByValue(final int field) {
		return false;
	}

	@Override
	public TIntIntMap getPartitionedByValueMap(final int partitionId) {
		return new TIntIntHashMap();
	}

	@Override
	public TIntSet getPossiblePartitionIds(final int[] fields, final int[] values) {
		// The result is empty rather than a set of ids, because no partition id can be derived
		// from field values.
		return new TIntHashSet();
	}

	@Override
	public IPartitioning createReducedPartitioning(final int[] selectedFields) {
		// Keeps this partitioning's own field order and drops fields absent from selectedFields;
		// for example, fields {3, 1, 5} with selected {5, 3} gives {3, 5}.
		final int[] kept = Arrays.stream(this.fields)
				.filter(f -> Arrays.stream(selectedFields).anyMatch(s -> s == f))
				.toArray();
		// When no field is left, the reduction falls back to the shared single-partition constant
		// partitioning.
		return kept.length == 0 ? ConstantPartitioning.INSTANCE : new AdaptivePartitioning(kept);
	}

	@Override
	public IPartitioning translate(final TIntIntMap fieldMapping) {
		return new AdaptivePartitioning(IPartitioning.translateFields(this.fields, fieldMapping));
	}

	@Override
	public String toHumanString(final IFieldNameSupplier cursorFields) {
		return AdaptivePartitioningDescription.ADAPTIVE_HUMAN_STRING + "("
				+ Arrays.stream(this.fields).mapToObj(cursorFields::apply).collect(Collectors.joining(", ")) + ")";
	}

	@Override
	public AMemoryStatistic getMemoryStatistic(final IMemoryCollector blockIdsCollector) {
		return new DefaultMemoryStatistic.Builder()
				.withName("Partitioning")
				.withCreatorClasses(getClass())
				.build();
	}

	@Override
	public boolean equals(final Object o) {
		// Order counts: fields {1, 2} and {2, 1} are not equal.
		return o instanceof AdaptivePartitioning a && Arrays.equals(this.fields, a.fields);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(this.fields);
	}

	@Override
	public String toString() {
		// Uses field positions as names, because no name supplier is available here.
		return toHumanString(PositionToStringFieldSupplier.INSTANCE);
	}
}
