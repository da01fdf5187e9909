/*
 * Holds one epoch's snapshot of every store in a schema as an array indexed by store id, where a
 * null slot marks an unused id. The constructor derives three read structures from that array: a
 * name-keyed store graph, restricted user wrappers at the same indices, and an unmodifiable
 * partition list per store name. The getters hand out the wrappers rather than the internal
 * versions. Squashing merges each non-null store with its counterpart in an earlier schema version
 * and marks discarded any force-destroyed store whose epoch matches neither side. Rewriting builds
 * a new schema version over a rewritten base, taking newly added stores from the rewrite context
 * and rewriting the ones that already existed.
 */
package com.ixdaro.database.datastore.private_.impl;

import com.ixdaro.database.datastore.api.description.IDatastoreSchemaDescription;
import com.ixdaro.database.datastore.internal.IDatastoreSchemaQueryMetadata;
import com.ixdaro.database.datastore.internal.IStoreMetadata;
import com.ixdaro.database.datastore.internal.IStoreVersion;
import com.ixdaro.database.datastore.internal.dictionary.ISchemaDictionaryProvider;
import com.ixdaro.database.datastore.internal.reference.IReferenceMetadata;
import com.ixdaro.database.datastore.private_.IDatastoreView;
import com.ixdaro.database.datastore.private_.IInternalDatastoreSchemaVersion;
import com.ixdaro.database.datastore.private_.IInternalStoreVersion;
import com.ixdaro.database.datastore.private_.IMultiVersionStore;
import com.ixdaro.database.datastore.private_.IStorePartitionVersion;
import com.ixdaro.database.datastore.private_.structure.DatastoreVersionKeys;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.internal.graph.IDirectedMultiGraph;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.internal.impl.AVersion;
import com.ixdaro.tech.mvcc.internal.impl.SquashUtil;
import com.ixdaro.tech.mvcc.internal.structure.IVersionTreeRewriting;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.DefaultMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;
import com.ixdaro.tech.observability.internal.memory.IMemoryStatisticBuilder;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

/**
 * Internal implementation of the {@link IInternalDatastoreSchemaVersion}
 *
 *
 */
public class DatastoreSchemaVersion extends AVersion implements IInternalDatastoreSchemaVersion {

    /** The schema */
    protected final DatastoreSchemaBase base;
    /** All the {@link IStoreVersion} contained within this schema. */
    protected final IInternalStoreVersion[] storeVersions;
    /** A view over the {@link #storeVersions} with restriction over the API */
    private final UserStoreVersion[] userStoreVersions;
    /** Graph of the store versions, keyed by store name */
    private final IDirectedMultiGraph<String, IStoreVersion, IReferenceMetadata> graph;
    /**
     * Partition lists per store name, computed once in the constructor from each store's max
     * partition id; stores with a null slot get no entry, so a lookup for them returns null.
     */
    private final Map<String, List<? extends IStorePartitionVersion>> partitionsByStore;

    /**
     * Simple constructor.
     *
     * @param base          The base schema.
     * @param epoch         The epoch.
     * @param storeVersions The stores.
     */
    public DatastoreSchemaVersion(
            final DatastoreSchemaBase base,
            final IEpoch epoch,
            final IInternalStoreVersion[] storeVersions
    ) {
        super(epoch);
        this.base = base;
        this.storeVersions = storeVersions;
        // The graph is built from the internal store versions; getStore(String) and getStoreGraph
        // wrap what it yields before returning it.
        this.graph = MultiVersionDatastoreSchema.buildStoreGraph(storeVersions);
        // The wrappers keep the same indices as storeVersions, so one store id indexes both
        // arrays; a null slot stays null, which is why getStore(int) returns null for an unused
        // id.
        userStoreVersions = Arrays.stream(this.storeVersions)
                .map(storeVersion -> storeVersion == null ? null : new UserStoreVersion(storeVersion, this))
                .toArray(UserStoreVersion[]::new);
        // Keyed by store name; toUnmodifiableMap throws IllegalStateException if two non-null
        // stores report the same name.
        this.partitionsByStore = Stream
                .of(this.storeVersions)
                .filter(Objects::nonNull)
                .collect(Collectors.toUnmodifiableMap(
                        storeVersion -> storeVersion.getMetadata().getName(),
                        storeVersion -> IDatastoreView.collectPartitions(
                                storeVersion.getMaxPartitionId(),
                                storeVersion::getPartition
                        )
                ));
    }

    /**
     * Finds the wrapper through the store's metadata id, so the store must have an id inside this
     * version's array; a larger id throws ArrayIndexOutOfBoundsException.
     */
    protected UserStoreVersion getUserStore(final IStoreVersion store) {
        if (store == null) {
            // When getStore(String) gets null from the graph, it fails here instead of returning
            // null.
            throw new IxdaRoRuntimeException(
                    "You cannot get a UserStoreVersion associated to a null version."
            );
        }
        return userStoreVersions[store.getMetadata().getId()];
    }

    @Override
    public IStoreVersion getStore(final int storeId) {
        // No check is made: an unused id returns null and an id outside the array throws.
        return userStoreVersions[storeId];
    }

    @Override
    public IStoreVersion getStore(final String storeName) {
        final IStoreVersion sv = graph.get(storeName);
        return getUserStore(sv);
    }

    @Override
    public IStorePartitionVersion getPartition(final String storeName, final int partitionId) {
        // Goes through the user wrapper, so a name that resolves to null throws from getUserStore
        // before any partition is read.
        return this.getStore(storeName).getPartition(partitionId);
    }

    @Override
    public List<? extends IStorePartitionVersion> getPartitions(final String storeName) {
        // Returns the list precomputed in the constructor; an unknown name gives null rather than
        // an exception, unlike getPartition.
        return partitionsByStore.get(storeName);
    }

    @Override
    public IDatastoreSchemaQueryMetadata getQueryMetadata() {
        return this.base.getQueryMetadata();
    }

    @Override
    public ISchemaDictionaryProvider getDictionaries() {
        return this.base.getDictionaryProvider();
    }

    @Override
    public IDirectedMultiGraph<String, IStoreVersion, IReferenceMetadata> getStoreGraph() {
        // A new wrapper is created on every call, pairing the internal graph with this version.
        return new UserStoreGraph(graph, this);
    }

    @Override
    public String toString() {
        return "SchemaV@" + this.getEpoch().toHumanString() + " " + this.hashCode();
    }

    @Override
    public void squash(
            final IInternalDatastoreSchemaVersion before,
            final Set<IInternalDatastoreSchemaVersion> forceDestroyedVersions
    ) {
        // Walks every store slot by id; retrieveStore reads the same id from the earlier version.
        for (int i = 0; i < this.storeVersions.length; ++i) {
            if (this.storeVersions[i] != null) {
                // 1. Resolve the PREVIOUS version of this store.
                final IInternalStoreVersion storeVersionBefore = this.retrieveStore(before, i);
                // 2. Squash the current store with the resolved PREVIOUS store
                // If the epoch is not the same, the current store become the beginning epoch of
                // the 2 versions, the parent versions of the current are freed. If the epoch is
                // the same, nothing is freed.
                final long epochBefore = SquashUtil.getEpoch(storeVersionBefore);
                final long currentEpoch = this.storeVersions[i].getEpochId();
                // Only an older earlier epoch triggers work: with epochBefore 5 and currentEpoch 8
                // the branch runs, with both at 8 it is skipped.
                if (epochBefore < currentEpoch) {
                    if (forceDestroyedVersions != null) {
                        for (final IInternalDatastoreSchemaVersion forceDestroyedVersion : forceDestroyedVersions) {
                            final IInternalStoreVersion sv = this.retrieveStore(forceDestroyedVersion, i);
                            final long destroyedEpoch = SquashUtil.getEpoch(sv);
                            // Stores sharing either boundary epoch are kept; with boundaries 5 and
                            // 8, a force-destroyed store at epoch 6 is marked discarded while one
                            // at 5 or 8 is not.
                            if (destroyedEpoch != currentEpoch && destroyedEpoch != epochBefore) {
                                sv.markAsDiscarded();
                            }
                        }
                    }
                    // The store-level squash gets null for its own force-destroyed set because
                    // discarding for this store was already done in the loop above.
                    this.storeVersions[i].squash(storeVersionBefore, null);
                }
            }
        }
    }

    @Override
    public AMemoryStatistic getMemoryStatistic(
            final IInternalMemoryMonitored.IMemoryCollector blockIdsCollector) {
        final IMemoryStatisticBuilder builder = new DefaultMemoryStatistic.Builder()
                .withName("Stores")
                .withCreatorClasses(this.getClass());

        // Null slots are skipped, so the statistic gets one child per existing store.
        for (final IStoreVersion storeVersion : this.storeVersions) {
            if (storeVersion != null) {
                final AMemoryStatistic storeVersionMemoryStatistic = storeVersion
                        .getMemoryStatistic(blockIdsCollector);
                builder.withChild(storeVersionMemoryStatistic);
            }
        }
        return builder.build();
    }

    /**
     * Retrieves the store version with the given id from a schema version.
     *
     * @param version The version to read from.
     * @param storeId The store id.
     * @return The store.
     */
    protected IInternalStoreVersion retrieveStore(
            final IInternalDatastoreSchemaVersion version,
            final int storeId
    ) {
        // The cast requires every schema version passed in to be this class; a null version yields
        // null, and storeId must lie within that version's array.
        final DatastoreSchemaVersion v = (DatastoreSchemaVersion) version;
        return v == null ? null : v.storeVersions[storeId];
    }

    @Override
    public DatastoreSchemaVersion rewrite(
            final IEpoch newEpoch,
            final IVersionTreeRewriting.IVersionRewriteContext rewriteContext
    ) {
        // Store ids present in both the old and the new base graph are subtracted, leaving only
        // the ids the rewritten base added.
        final DatastoreSchemaBase newBase = rewriteContext.getRewrittenBase(base);
        final Set<Integer> existingStoreIds = collectStoreIds(base.getStoreGraph());
        final Set<Integer> newStoreIds = collectStoreIds(newBase.getStoreGraph());
        newStoreIds.removeAll(existingStoreIds);
        // rangeClosed includes getMaxStoreId, so the array has max id plus one slots, keeping the
        // id-indexed layout; a max id of 3 gives four slots.
        final IInternalStoreVersion[] newStores = IntStream.rangeClosed(0, newBase.getMaxStoreId())
                .mapToObj(storeId -> {
                    final MultiVersionStore mvStore = newBase.getStore(storeId);
                    if (mvStore == null) {
                        return null;
                    } else {
                        final String storeName = mvStore.getMetadata().getName();

                        // An added store has no slot in this.storeVersions, so its version is
                        // fetched from the rewrite context by store name; a store that already
                        // existed is rewritten from the version held at its id.
                        if (newStoreIds.contains(mvStore.getMetadata().getId())) {
                            // we take the version at the given epoch
                            return (IInternalStoreVersion) rewriteContext.getSubVersion(
                                    this,
                                    new DatastoreVersionKeys.VersionStoreKey(storeName)
                            );
                        } else {
                            // else, this is a previous top-level store version
                            // that might have been modified
                            final IInternalStoreVersion versionToRewrite = this.storeVersions[storeId];
                            return rewriteContext.getRewrittenVersion(versionToRewrite);
                        }
                    }
                })
                .toArray(IInternalStoreVersion[]::new);
        return new DatastoreSchemaVersion(newBase, newEpoch, newStores);
    }

    /**
     * rewrite calls removeAll on the returned set to compute the added ids.
     */
    private Set<Integer> collectStoreIds(final IDirectedMultiGraph<?, IMultiVersionStore, ?> graph) {
        return graph.values().stream()
                .map(store -> store.getMetadata().getId())
                .collect(Collectors.toSet());
    }

    @Override
    public void registerUnderlyingBases(
            final Predicate<IStoreMetadata> storeFilter,
            final Consumer<Object> baseConsumer
    ) {
        // The schema base goes to the consumer unconditionally; store bases follow only for
        // non-null stores whose metadata passes the filter.
        baseConsumer.accept(base);
        for (final IStoreVersion version : this.storeVersions) {
            if (version != null && storeFilter.test(version.getMetadata())) {
                ((IInternalStoreVersion) version).registerUnderlyingBases(baseConsumer);
            }
        }
    }

    @Override
    public IDatastoreSchemaDescription getDescription() {
        // Derived from the base's datastore structure, so it describes the schema this version was
        // built on.
        return base.datastoreStructure.toDescription();
    }

}
