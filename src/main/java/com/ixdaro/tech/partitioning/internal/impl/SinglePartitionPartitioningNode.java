/*
 * Represents a partitioning node that yields exactly one partition. It has no fields, no functions
 * and an empty child map, so every coordinate calculation leaves its arrays untouched. Reduction
 * and translation both hand back the shared instance, because removing or renaming fields cannot
 * change a single partition. Implication checks always return true, and visitors are sent to the
 * walker's overload for this type.
 */
package com.ixdaro.tech.partitioning.internal.impl;

import com.ixdaro.tech.chunks.api.arrays.IPositionalReader;
import com.ixdaro.tech.core.internal.trove.IIntIntMultiMap;
import com.ixdaro.tech.partitioning.api.function.IntIntFunction;
import com.ixdaro.tech.partitioning.internal.IFieldNameSupplier;

import gnu.trove.list.TIntList;
import gnu.trove.map.TIntIntMap;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.set.TIntSet;

import java.util.Arrays;

/**
 * Special and simple {@link APartitioningNode partitioning node} when the amount of partition is 1.
 */
public class SinglePartitionPartitioningNode extends APartitioningNode {

    /**
     * The constructor is private, so this is the only instance and reference comparison with it is
     * enough.
     */
    public static final SinglePartitionPartitioningNode INSTANCE = new SinglePartitionPartitioningNode();

    private SinglePartitionPartitioningNode() {
        // Empty field and function arrays mean this node adds no coordinate to a partition.
        super(
                new int[0],
                new IntIntFunction[0],
                new TIntObjectHashMap<>(),
                null);
    }

    @Override
    public <T> T accept(final PartitioningNodeWalkers.APartitioningNodeWalker<T> visitor) {
        return visitor.walk(this);
    }

    @Override
    protected boolean isImpliedBy(final APartitioningNode otherNode, final TIntIntMap fieldMapping) {
        // Any other node implies this one, whatever the field mapping, since mapping everything to
        // one partition is a function of any partitioning.
        return true;
    }

    @Override
    protected void calculateCoordinates(
            final IPositionalReader recordReader,
            final int[] coordinates,
            final int[] partitioningFields) {
        // Nothing to be done since there is only one partition
    }

    @Override
    protected void calculateCoordinatesForPartitionFromAnotherPartitioning(
            final int[] otherFields,
            final IntIntFunction[] otherFunctions,
            final int[] otherCoordinates,
            final int[] partitioningFields,
            final int[] thisCoordinates) {
        // Nothing to be done since there is only one partition
    }

    @Override
    public int[] calculateCoordinatesForPartialRecordsUsingDefaultPartitioningRule(
            final int[] coordinatesWithWildCard,
            final int[] fields,
            final int[] knownFields,
            final int[] knownValues,
            final boolean fromReducedPartitioning) {
        // Returns a copy rather than the input array, so callers can modify the result without
        // changing coordinatesWithWildCard; wildcards stay as they are because this node fixes no
        // coordinate.
        return Arrays.copyOf(coordinatesWithWildCard, coordinatesWithWildCard.length);
    }

    @Override
    protected void getPartitioningFunctions(
            final IntIntFunction[] functions,
            final int[] hierarchyFields,
            final int[] coordinates) {
        // Nothing to be done since there is only one partition
    }

    @Override
    protected void getPartitionedByValueFromCandidates(
            final TIntList candidates,
            final TIntSet visitedFields) {
        // Nothing to be done since there is only one partition
    }

    @Override
    protected boolean canDropPartition(final IIntIntMultiMap<TIntList> removeCondition) {
        // Only an empty removal condition lets the single partition be dropped; any condition at
        // all makes this return false.
        return removeCondition.isEmpty();
    }

    @Override
    protected APartitioningNode createReducedPartitioning(final int[] selectedFields) {
        // There are no fields here to drop, so the reduction is this same node.
        return INSTANCE;
    }

    @Override
    public APartitioningNode translate(final TIntIntMap fieldMapping) {
        // There are no fields here to rename, so translation returns this same node.
        return INSTANCE;
    }

    @Override
    protected void toHumanString(final IFieldNameSupplier fieldNameSupplier, final StringBuilder sb, final int indentLevel) {
        // Writes one line whatever the indentLevel and field names, since there is no hierarchy
        // below it.
        sb.append("Single partition").append(LINE_SEPARATOR);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{}";
    }
}
