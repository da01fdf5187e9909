package com.ixdaro.database.datastore.private_.plan.impl;

import com.ixdaro.database.datastore.internal.IStoreVersion;
import com.ixdaro.database.datastore.private_.IDatastoreView;
import com.ixdaro.database.datastore.private_.IStorePartitionVersion;
import com.ixdaro.database.datastore.private_.plan.IPartitionTransactionContent;
import com.ixdaro.database.datastore.private_.query.ICompiledQuery;
import com.ixdaro.tech.records.api.IRecordFormat;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * An implementation of {@link ITransactionContent} that forwards every available data
 */
public class FastForwardTransactionContent extends AGenericTransactionContent {

    /**
     * A {@link IDatastoreView} instance that describes the state of the data
     */
    protected final IDatastoreView view;

    /**
     * The {@link IStoreVersion} instance whose partitions are forwarded
     */
    protected final IStoreVersion baseStoreVersion;

    /**
     * A map of the partition ids and the matching {@link IPartitionTransactionContent} instances
     */
    protected final Map<Integer, IPartitionTransactionContent> partitionsContent;

    /**
     * Creates a {@link FastForwardTransactionContent}.
     */
    public FastForwardTransactionContent(
            IDatastoreView view,
            int selectionId,
            IRecordFormat format,
            IStoreVersion baseStoreVersion,
            ICompiledQuery conditionQuery,
            final int[] flatteningInstructions) {
        super(format, selectionId, flatteningInstructions);

        this.view = view;
        this.baseStoreVersion = baseStoreVersion;
        // This call reads view, baseStoreVersion, selectionId, format and flatteningInstructions.
        // It must stay after view and baseStoreVersion are assigned, otherwise it would read null
        // fields.
        this.partitionsContent = createAvailablePartitionIdsAndContent(baseStoreVersion, conditionQuery);
    }

    @Override
    public Collection<Integer> getAvailablePartitionIds() {
        // The result is the key set of the map, which is not copied. Ids without a partition are
        // absent, and the set is empty when the store has no partition.
        return this.partitionsContent.keySet();
    }

    @Override
    public IPartitionTransactionContent getPartitionContent(final int partitionId) {
        // This returns null for any id that is not in getAvailablePartitionIds().
        return this.partitionsContent.get(partitionId);
    }

    /**
     * Creates the map that holds the partitionIds and the matching tasks.
     *
     * @param baseStore
     *            The {@link IStoreVersion} instance holding the partitions that will be forwarded
     * @param conditionQuery
     *            The {@link ICompiledQuery} that holds the condition used to filter records from the partitions
     * @return The partition tasks mapped from their partition id
     */
    protected Map<Integer, IPartitionTransactionContent> createAvailablePartitionIdsAndContent(IStoreVersion baseStore, ICompiledQuery conditionQuery) {
        final int maxPartitionId = baseStore.getMaxPartitionId();

        // A negative maximum id means the store has no partition, so a shared immutable empty map
        // is returned.
        if (maxPartitionId >= 0) {
            // The capacity is only a sizing hint. For example, ids 0..3 give a capacity of 3 for 4
            // entries, and the map grows as needed.
            final Map<Integer, IPartitionTransactionContent> partitionContents = new HashMap<>(maxPartitionId);

            // The bound is inclusive. Gaps where getPartition returns null are skipped, so ids in
            // the map need not be contiguous.
            for (int p = 0; p <= maxPartitionId; p++) {
                final IStorePartitionVersion partition = baseStore.getPartition(p);

                if (partition != null) {
                    // Each existing partition is forwarded as initial content, filtered by the
                    // condition query and run on that partition's own pool.
                    partitionContents.put(p, new InitialPartitionTransactionContent(this.view, this.baseStoreVersion.getMetadata().getName(), p, this.selectionId, conditionQuery, this.flatteningInstructions, this.format, partition.getMixedWorkloadPool()));
                }
            }

            return partitionContents;
        }else {
            return Collections.emptyMap();
        }
    }

    @Override
    public String toString() {
        return "Fast forward content[store = " + this.baseStoreVersion.toString() + ", available partitions = " + this.partitionsContent.keySet() + "]";
    }
}
