package com.ixdaro.database.datastore.private_.plan.impl;

import com.ixdaro.database.api.selection.ISelection;
import com.ixdaro.database.datastore.private_.IDatastoreSchemaVersion;
import com.ixdaro.database.datastore.private_.IMultiVersionStore;
import com.ixdaro.database.datastore.private_.plan.IPartitionTransactionContent;
import com.ixdaro.database.datastore.private_.record.flatten.impl.FlattenInstructionCreator;
import com.ixdaro.tech.records.api.IRecordFormat;

import java.util.Collection;
import java.util.Map;

/**
 * {@link ATransactionContent} represents the internal content of a datastore transaction on a store, split into one
 * content per impacted partition.
 *
 */
public abstract class ATransactionContent extends AGenericTransactionContent {

    /** The main store targeted by the transaction management */
    private final IMultiVersionStore baseStore;

    /** Map of partition transactions content as we have one dedicated thread pool per partition it is convenient to separate their logic */
    private final Map<Integer, IPartitionTransactionContent> partitionContents;

    /**
     * @param baseStore
     *            The target of the transaction.
     * @param format
     *            The format to read the records in
     * @param selectionId
     *            The task id of the selection
     * @param selection
     *            The selection to read the partitions with
     * @param previousVersion
     *            The previous version of the datastore (before the transaction).
     */
    protected ATransactionContent(
            IMultiVersionStore baseStore,
            IRecordFormat format,
            int selectionId,
            ISelection selection,
            IDatastoreSchemaVersion previousVersion) {
        // The flattening instructions are derived from the store metadata and the selected fields
        // before any partition content is created.
        super(
                format,
                selectionId,
                FlattenInstructionCreator.createInstructions(baseStore.getMetadata(), selection.getFields()));

        this.baseStore = baseStore;
        // This is called from the constructor, so an override runs before the subclass's own
        // fields are assigned. It must rely only on its parameters and on fields of this class.
        this.partitionContents = this.createPartitionContents(baseStore, previousVersion);
    }

    /**
     * Creates the content for each impacted partition.
     *
     * @param baseStore       The target of the transaction.
     * @param previousVersion the previous version of the datastore (before the transaction).
     * @return map of each partition id to its corresponding content.
     */
    protected abstract Map<Integer, IPartitionTransactionContent> createPartitionContents(IMultiVersionStore baseStore, IDatastoreSchemaVersion previousVersion);

    @Override
    public Collection<Integer> getAvailablePartitionIds() {
        // The returned key set is a view of the map, so it lists exactly the partitions that have
        // content.
        return this.partitionContents.keySet();
    }

    @Override
    public IPartitionTransactionContent getPartitionContent(int partitionId) {
        // The id is boxed for the lookup. An absent partition yields null, as the interface
        // requires.
        return this.partitionContents.get(partitionId);
    }

    @Override
    public String toString() {
        // Lists the store and its partition ids, which identifies the content in log messages such
        // as the wrong-pool warning.
        return this.getClass().getSimpleName() +
                "[store = " +
                this.baseStore.toString() +
                ", available partitions = " +
                this.partitionContents.keySet() +
                "]";

    }
}
