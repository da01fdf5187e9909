package com.ixdaro.database.datastore.private_.structure.impl;

import com.ixdaro.database.api.schema.JoinPath;
import com.ixdaro.database.datastore.api.description.IDuplicateKeyHandler;
import com.ixdaro.database.datastore.api.description.IStoreDescription;
import com.ixdaro.database.datastore.api.description.IStoreDescriptionBuilder;
import com.ixdaro.database.datastore.internal.IStoreFormat;
import com.ixdaro.database.datastore.internal.IStoreMetadata;
import com.ixdaro.database.datastore.internal.reference.IReferenceMetadata;
import com.ixdaro.database.datastore.internal.structure.IInternalDatastoreStructure;
import com.ixdaro.database.datastore.private_.IMultiVersionRecordSet;
import com.ixdaro.database.datastore.private_.IPartitionContentFactory;
import com.ixdaro.database.datastore.private_.impl.StoreInternals;
import com.ixdaro.database.datastore.private_.impl.StoreMetadata;
import com.ixdaro.database.datastore.private_.index.IPartitionDictionaryFactory;
import com.ixdaro.database.datastore.private_.index.impl.SecondaryIndexPartitionFactory;
import com.ixdaro.database.datastore.private_.index.impl.SecondaryIndexesPartitionFactory;
import com.ixdaro.database.datastore.private_.index.impl.UniqueIndexPartitionFactory;
import com.ixdaro.database.datastore.private_.index.impl.UniqueIndexesPartitionFactory;
import com.ixdaro.database.datastore.private_.pool.IPartitionThreadPoolFactory;
import com.ixdaro.database.datastore.private_.pool.impl.StoreThreadPoolFactory;
import com.ixdaro.database.datastore.private_.reference.IConcreteReferenceFactory;
import com.ixdaro.database.datastore.private_.reference.impl.NoIndexConcreteReferenceFactory;
import com.ixdaro.database.datastore.private_.reference.impl.SecondaryConcreteReferenceFactory;
import com.ixdaro.database.datastore.private_.reference.impl.UniqueConcreteReferenceFactory;
import com.ixdaro.database.datastore.private_.structure.IDatastoreStructureDefinition;
import com.ixdaro.database.datastore.private_.structure.LazyResource;
import com.ixdaro.database.datastore.private_.structure.graph.DictionaryKey;
import com.ixdaro.tech.chunks.api.IAllocationSettings;
import com.ixdaro.tech.chunks.internal.impl.Chunks;
import com.ixdaro.tech.core.api.exceptions.service.InternalServiceException;
import com.ixdaro.tech.core.api.util.Pair;
import com.ixdaro.tech.dictionaries.api.IDictionaryProvider;
import com.ixdaro.tech.partitioning.api.IPartitioningDescription;
import com.ixdaro.tech.partitioning.api.numa.INumaSelectorDescription;
import com.ixdaro.tech.partitioning.api.numa.NumaSelectorFromJoinDescription;
import com.ixdaro.tech.partitioning.internal.IPartitioning;

import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.logging.Level;
import java.util.stream.Collectors;

import lombok.Builder;
import lombok.Getter;

/**
 * Definition of a store.
 */
public class StoreDefinition implements IDatastoreStructureDefinition {

  // Store configuration

  /** Store id. */
  @Getter
  protected final int id;

  /** Name. */
  @Getter
  protected final String name;

  /** NUMA selector description (may be {@code null}). */
  @Getter
  protected final INumaSelectorDescription numaSelectorDescription;

  /** Partitioning description. */
  @Getter
  protected final IPartitioningDescription partitioningDescription;

  /** Whether updates that do not change anything should be ignored. */
  protected final boolean updateOnlyIfDifferent;

  /** Size of a chunk. */
  @Getter
  protected final int chunkSize;

  /** Duplicate handler. */
  @Getter
  protected final IDuplicateKeyHandler duplicateKeyHandler;

  /** Remove unknown key handler. */
  @Getter
  protected final IStoreDescriptionBuilder.IRemoveUnknownKeyListener removeUnknownKeyListener;

  /** Miscellaneous properties. */
  @Getter
  protected final Properties properties;

  /** Whether to activate index compression. */
  @Getter
  protected final boolean useIndexCompression;

  // Components

  /** {@link IPartitioning Partitioning}. */
  @Getter
  protected final LazyResource<IPartitioning> partitioning;

  /** NUMA node selector. */
  @Getter
  protected final LazyResource<IDatastoreNumaNodeSelector> numaSelector;

  /** Datastore thread pool factory. */
  @Getter
  protected final LazyResource<IPartitionThreadPoolFactory> threadPool;

  /** Factory for unique indexes. */
  protected final LazyResource<UniqueIndexesPartitionFactory> uniqueIndexesFactory;

  /** Factory for secondary indexes. */
  protected final LazyResource<SecondaryIndexesPartitionFactory> secondaryIndexesFactory;

  /** References' factories of the store. */
  protected final LazyResource<List<IConcreteReferenceFactory>> referenceFactories;

  /** Store metadata (one for all partitions). */
  @Getter
  protected final LazyResource<IStoreMetadata> metadata;

  /** Store internal resources (one for all partitions). */
  @Getter
  protected final LazyResource<StoreInternals> storeInternals;

  /**
   * Constructor.
   */
  @SuppressWarnings("javadoc")
  @Builder
  protected StoreDefinition(
      int id,
      String name,
      INumaSelectorDescription numaSelectorDescription,
      IPartitioningDescription partitioningDescription,
      boolean updateOnlyIfDifferent,
      int chunkSize,
      IDuplicateKeyHandler duplicateKeyHandler,
      IStoreDescriptionBuilder.IRemoveUnknownKeyListener removeUnknownKeyListener,
      boolean useIndexCompression,
      Properties properties,
      LazyResource<IPartitioning> partitioning,
      LazyResource<IDatastoreNumaNodeSelector> numaNodeSelector,
      LazyResource<IPartitionThreadPoolFactory> threadPool,
      LazyResource<UniqueIndexesPartitionFactory> uniqueIndexesFactory,
      LazyResource<SecondaryIndexesPartitionFactory> secondaryIndexesFactory,
      LazyResource<List<IConcreteReferenceFactory>> referenceFactories,
      LazyResource<IStoreMetadata> metadata,
      LazyResource<StoreInternals> storeInternals) {
    this.id = id;
    this.name = name;
    this.numaSelectorDescription = numaSelectorDescription;
    this.partitioningDescription = partitioningDescription;
    this.updateOnlyIfDifferent = updateOnlyIfDifferent;
    this.chunkSize = chunkSize;
    this.duplicateKeyHandler = duplicateKeyHandler;
    this.removeUnknownKeyListener = removeUnknownKeyListener;
    this.properties = properties;
    this.useIndexCompression = useIndexCompression;
    this.partitioning = partitioning;
    // The builder names this parameter numaNodeSelector, while the field is numaSelector; from()
    // relies on the builder name.
    this.numaSelector = numaNodeSelector;
    this.threadPool = threadPool;
    this.uniqueIndexesFactory = uniqueIndexesFactory;
    this.secondaryIndexesFactory = secondaryIndexesFactory;
    this.referenceFactories = referenceFactories;
    this.metadata = metadata;
    this.storeInternals = storeInternals;
  }

  /**
   * Creates an initial store definition from the given store description.
   *
   * @param id The new store id
   * @param description The description used to create the initial definition
   */
  protected static StoreDefinition fromDescription(int id, IStoreDescription description) {
    final String storeName = description.getName();
    // Every component starts as an empty LazyResource, so nothing is built until the first
    // getOrCreate call, which receives the structure it needs.
    return new StoreDefinition(
        id,
        storeName,
        description.getNumaSelector(),
        description.getPartitioning(),
        description.updateOnlyIfDifferent(),
        description.getChunkSize(),
        description.getDuplicateKeyHandler(),
        description.getRemoveUnknownKeyBehavior(),
        description.shouldCompressIndexes(),
        description.getProperties(),
        new LazyResource<>(),
        new LazyResource<>(),
        new LazyResource<>(),
        new LazyResource<>(),
        new LazyResource<>(),
        new LazyResource<>(),
        new LazyResource<>(),
        new LazyResource<>());
  }

  /**
   * Returns a new store definition builder initialized with the given store definition.
   *
   * @param storeDef The store definition used to initialize the builder
   * @return The store definition builder
   */
  public static StoreDefinitionBuilder from(StoreDefinition storeDef) {
    // The LazyResource instances themselves are passed on, not their contents. A definition built
    // from this builder therefore shares every lazily created component with storeDef, and a
    // resource created through one definition is seen by the other.
    return builder()
        .id(storeDef.getId())
        .name(storeDef.getName())
        .numaSelectorDescription(storeDef.getNumaSelectorDescription())
        .partitioningDescription(storeDef.getPartitioningDescription())
        .updateOnlyIfDifferent(storeDef.updateOnlyIfDifferent())
        .chunkSize(storeDef.getChunkSize())
        .duplicateKeyHandler(storeDef.getDuplicateKeyHandler())
        .removeUnknownKeyListener(storeDef.getRemoveUnknownKeyListener())
        .useIndexCompression(storeDef.useIndexCompression())
        .properties(storeDef.getProperties())
        .numaNodeSelector(storeDef.getNumaSelector())
        .partitioning(storeDef.getPartitioning())
        .threadPool(storeDef.getThreadPool())
        .uniqueIndexesFactory(storeDef.uniqueIndexesFactory)
        .secondaryIndexesFactory(storeDef.secondaryIndexesFactory)
        .referenceFactories(storeDef.referenceFactories)
        .metadata(storeDef.getMetadata())
        .storeInternals(storeDef.getStoreInternals());
  }

  /** @return {@code true} if equivalent updates should be ignored, {@code false} otherwise. */
  public boolean updateOnlyIfDifferent() {
    return updateOnlyIfDifferent;
  }

  /** @return Whether to activate index compression for this definition */
  public boolean useIndexCompression() {
    return useIndexCompression;
  }

  // ----- Resource instantiation methods -----

  /**
   * Lazily creates if necessary and returns the {@link IPartitioning} associated to this store.
   *
   * @param structure The current structure facade
   * @return The {@link IPartitioning partitioning} of the store.
   */
  protected IPartitioning getOrCreatePartitioning(final DatastoreStructure structure) {
    // The lambda runs only while the resource is still empty. Later calls return the cached
    // partitioning and ignore the structure passed.
    return partitioning.getOrCreate(() -> createPartitioning(structure));
  }

  private IPartitioning createPartitioning(final DatastoreStructure structure) {
    // Get partitioning description
    final IPartitioningDescription partitioningDescription = getPartitioningDescription();
    // The store format is created from the structure each time this runs; it is not the one held
    // by the metadata.
    final IStoreFormat storeFormat = structure.createStoreFormat(name);
    return DatastoreStructure.createPartitioning(structure, storeFormat, partitioningDescription);
  }

  /**
   * Lazily creates if necessary and returns the {@link IPartitionThreadPoolFactory} for this store.
   *
   * @param structure The current structure facade
   * @return The {@link IPartitionThreadPoolFactory thread pool factory} of this store
   */
  private IPartitionThreadPoolFactory getOrCreateThreadPool(final DatastoreStructure structure) {
    // The thread pool is built on the NUMA selector, so asking for the pool also creates the
    // selector.
    return threadPool.getOrCreate(
        () -> new StoreThreadPoolFactory(getOrCreateNumaSelector(structure)));
  }

  /**
   * Lazily creates if necessary and returns the NUMA selector used during creation of threads of
   * this store.
   *
   * @param structure The current structure facade
   * @return The NUMA selector used during creation of threads of this store
   */
  protected IDatastoreNumaNodeSelector getOrCreateNumaSelector(final DatastoreStructure structure) {
    return numaSelector.getOrCreate(() -> createNumaSelector(structure));
  }

  private IDatastoreNumaNodeSelector createNumaSelector(final DatastoreStructure structure) {
    // A null description is allowed and selects the default policy below.
    final INumaSelectorDescription numaSelectorDescription = getNumaSelectorDescription();
    return numaSelectorDescription != null
        ? new NumaSelectorFactory(structure, name).create(numaSelectorDescription)
        :
        // No NUMA selector description
        // => Default policy: same selector as smallest referenced store
        // (or identity selector by default)
        createDefaultNumaSelector(structure, name);
  }

  /**
   * Returns for the given store a default {@link IDatastoreNumaNodeSelector} based on the following
   * rule: the NUMA node selector of each partition of this store is the same than the NUMA node
   * selector of the smallest referenced store. If there is no reference or if the smallest
   * referenced store has a cardinality of one, returns an identity NUMA selector (no NUMA
   * affinity).
   */
  private IDatastoreNumaNodeSelector createDefaultNumaSelector(
      final DatastoreStructure structure, final String storeName) {
    // Create NUMA selectors of each referenced store (if necessary)
    structure.getStoreReferences(storeName).stream()
        .map(referenceDef -> structure.getStoreDefinition(storeName, JoinPath.of(referenceDef.getName())))
        .forEach(targetDef -> targetDef.getOrCreateNumaSelector(structure));

    // Find the smallest referenced store
    final Optional<Pair<String, Integer>> bestTarget =
        structure.getStoreReferences(storeName).stream()
            .map(
                referenceDef -> {
                  // The selector is read with getResource rather than getOrCreate, so this relies
                  // on the loop above having already created the selector of every referenced
                  // store.
                  final StoreDefinition targetInfo =
                      structure.getStoreDefinition(storeName, JoinPath.of(referenceDef.getName()));
                  return new Pair<>(
                      referenceDef.getName(),
                      targetInfo.getNumaSelector().getResource().getCardinality());
                })
            .min(Comparator.comparingInt(Pair::getValue));

    // Stream.min keeps the first of several equal cardinalities in reference order. For example,
    // references A (4), B (2) and C (2) select B. A smallest cardinality of 1 means all partitions
    // of that store sit on one NUMA node, so following it would add no affinity.
    if (bestTarget.isEmpty() || bestTarget.get().getValue() == 1) {
      // No reference or all partitions of the smallest are on the same NUMA node
      // => no NUMA affinity
      final StoreDefinition storeDescription = structure.getStoreDefinition(storeName);
      // The identity selector is built on this store's own partitioning, not on the referenced
      // store's.
      return new NumaNodeUtil.IdentityNumaNodeSelector(
          structure.getPartitioning(storeDescription.getName()));
    } else {
      // There is a referenced store
      final String selectedRefName = bestTarget.get().getKey();
      // Logs at info level
      if (DatastoreStructure.logger.isLoggable(Level.INFO)) {
        DatastoreStructure.logger.log(
            Level.INFO,
            "No NUMA selector is defined for the store "
                + storeName
                + ". Partitions will use the same NUMA node as the ones of the referenced store "
                + selectedRefName
                + ".");
      }
      // Select partitions of referenced store
      return new NumaSelectorFactory(structure, storeName)
          .create(new NumaSelectorFromJoinDescription(selectedRefName));
    }
  }

  /**
   * Returns and creates if necessary a factory for all the unique indexes of partitions of the
   * store.
   *
   * @param structure The current structure facade
   * @return The unique indexes' factory of this store
   */
  protected UniqueIndexesPartitionFactory getOrCreateUniqueIndexesFactory(
      DatastoreStructure structure) {
    return uniqueIndexesFactory.getOrCreate(() -> createUniqueIndexesFactory(structure));
  }

  private UniqueIndexesPartitionFactory createUniqueIndexesFactory(DatastoreStructure structure) {
    // Sorting with INDEX_KEY_COMPARATOR fixes the order of the factories. Both the field position
    // arrays and keyIndexPosition are positions in this list, so they depend on this order.
    final List<UniqueIndexPartitionFactory> factories =
        structure
            .getIndexes(name, IInternalDatastoreStructure.IndexType.UNIQUE)
            .stream()
            .sorted(DatastoreStructure.INDEX_KEY_COMPARATOR)
            .map(
                indexKey -> {
                  // Every unique index must have a dictionary. If one does not, the whole factory
                  // creation fails with InternalServiceException and nothing is cached.
                  final DictionaryKey dictionaryKey =
                      structure
                          .getIndexDictionaryKey(indexKey)
                          .orElseThrow(
                              () ->
                                  new InternalServiceException(
                                      "Index " + indexKey + " does not have any dictionary"));
                  final IndexDefinition indexDef = structure.getIndexDefinition(indexKey);
                  final IndexDictionaryDefinition dictionaryDef =
                      structure.getIndexDictionaryDefinition(dictionaryKey);
                  final boolean shareDictionary =
                      structure.isSharedIndexDictionary(indexKey);
                  // The index and dictionary definitions cache their own factories, so the same
                  // index key always yields the same factory objects.
                  return indexDef.getOrCreateUniqueFactory(
                      dictionaryDef.getOrCreateFactory(shareDictionary),
                      List.of(structure.getFieldNames(name)));
                })
            .collect(Collectors.toList());
    return new UniqueIndexesPartitionFactory(factories);
  }


  /**
   * Returns and creates if necessary a factory for all the secondary indexes of partitions of the
   * store.
   *
   * @param structure The current structure facade
   * @return The secondary indexes' factory of this store
   */
  protected SecondaryIndexesPartitionFactory getOrCreateSecondaryIndexesFactory(
      DatastoreStructure structure) {
    return secondaryIndexesFactory.getOrCreate(() -> createSecondaryIndexesFactory(structure));
  }

  private SecondaryIndexesPartitionFactory createSecondaryIndexesFactory(
      DatastoreStructure structure) {
    // Sorted with the same comparator as the unique indexes, so positions stay stable between
    // calls.
    List<SecondaryIndexPartitionFactory> factories =
        structure
            .getIndexes(name, IInternalDatastoreStructure.IndexType.SECONDARY).stream()
            .sorted(DatastoreStructure.INDEX_KEY_COMPARATOR)
            .map(indexKey -> {
              final DictionaryKey dictionaryKey =
                  structure
                      .getIndexDictionaryKey(indexKey)
                      .orElseThrow(
                          () ->
                              new InternalServiceException(
                                  "Index " + indexKey + " does not have any dictionary"));
              final IndexDefinition indexDef = structure.getIndexDefinition(indexKey);
              final IndexDictionaryDefinition dictionaryDef =
                  structure.getIndexDictionaryDefinition(dictionaryKey);
              final boolean shareDictionary =
                  structure.isSharedIndexDictionary(indexKey);
              // Secondary indexes are expected never to share their dictionary. This is only
              // checked when assertions are enabled; otherwise the flag is passed on as is.
              assert !shareDictionary;
              return indexDef.getOrCreateSecondaryFactory(
                  dictionaryDef.getOrCreateFactory(shareDictionary),
                  List.of(structure.getFieldNames(name)));
            })
            .collect(Collectors.toList());
    return new SecondaryIndexesPartitionFactory(factories);
  }

  /**
   * Returns and creates if necessary a list of {@link IConcreteReferenceFactory factories} for all
   * the references this store uses.
   *
   * @param structure The current structure facade
   * @return A list capturing factories for each reference this store has
   */
  private List<IConcreteReferenceFactory> getOrCreateReferenceFactories(
      final DatastoreStructure structure) {
    return referenceFactories.getOrCreate(() -> createReferenceFactories(structure));
  }

  private List<IConcreteReferenceFactory> createReferenceFactories(
      final DatastoreStructure structure) {
    // One factory is built per reference metadata of this store, in the order the structure
    // returns them.
    return structure.getReferenceMetadatas(name).stream()
        .map(reference -> createReferenceFactory(structure, reference))
        .collect(Collectors.toList());
  }

  private IConcreteReferenceFactory createReferenceFactory(
      final DatastoreStructure structure, final IReferenceMetadata reference) {
    final String ownerStoreName = reference.getOwnerStoreName();
    final String referenceName = reference.getName();
    final Optional<IInternalDatastoreStructure.IndexType> optionalOwnerIndexType =
        structure.getOwnerIndexType(ownerStoreName, referenceName);
    final IPartitionDictionaryFactory dictionaryFactory =
        structure.getTargetDictionaryFactory(ownerStoreName, referenceName);
    // A reference whose owner store has no index on it gets a factory without an index. Otherwise
    // the owner's index type chooses between the unique and the secondary variant.
    if (optionalOwnerIndexType.isEmpty()) {
      return new NoIndexConcreteReferenceFactory(reference, dictionaryFactory);
    }
    switch (optionalOwnerIndexType.get()) {
      case UNIQUE:
        return new UniqueConcreteReferenceFactory(reference, dictionaryFactory);
      case SECONDARY:
        return new SecondaryConcreteReferenceFactory(reference, dictionaryFactory);
      default:
        throw new UnsupportedOperationException("Unsupported index type: " + optionalOwnerIndexType);
    }
  }

  /**
   * Returns and creates if necessary the {@link IStoreMetadata} of this store.
   *
   * @param structure The current structure facade
   * @return Store metadata (one for all partitions)
   */
  protected IStoreMetadata getOrCreateMetadata(final DatastoreStructure structure) {
    return metadata.getOrCreate(() -> createMetadata(structure));
  }

  /**
   * Both index factories are created before the field positions and the key fields are read, so
   * every later lookup uses these cached instances.
   */
  private IStoreMetadata createMetadata(final DatastoreStructure structure) {
    getOrCreateUniqueIndexesFactory(structure);
    getOrCreateSecondaryIndexesFactory(structure);

    // The metadata of each outgoing reference is created before this store's metadata, which holds
    // them in reference order.
    final List<IReferenceMetadata> referenceMetadata =
        structure.getStoreReferences(name).stream()
            .map(ref -> ref.getOrCreateMetadata(structure))
            .collect(Collectors.toList());

    // Creating the metadata also forces creation of the partitioning and the thread pool, and
    // through the thread pool, of the NUMA selector.
    return new StoreMetadata(
        id,
        structure.createStoreFormat(name),
        structure.getStoreParsers(name),
        getUniqueIndexesFieldPositions(structure),
        getSecondaryIndexesFieldPositions(structure),
        getOrCreatePartitioning(structure),
        getOrCreateThreadPool(structure),
        updateOnlyIfDifferent(),
        computeChunkSize(),
        referenceMetadata);
  }



  /**
   * Returns sequence of positions of the fields indexed for each unique index of the specified
   * store.
   *
   * @param structure The current structure facade
   * @return The sequence of positions of the fields indexed
   */
  protected TIntList[] getUniqueIndexesFieldPositions(DatastoreStructure structure) {
    // Each int[] of field positions, one per unique index in factory order, is wrapped into its
    // own TIntArrayList.
    return getOrCreateUniqueIndexesFactory(structure).getFieldPositions().stream()
        .map(TIntArrayList::new)
        .toArray(TIntList[]::new);
  }

  /**
   * Returns sequence of positions of the fields indexed for each secondary index of the specified
   * store.
   *
   * @param structure The current structure facade
   * @return The sequence of positions of the fields indexed
   */
  protected TIntList[] getSecondaryIndexesFieldPositions(DatastoreStructure structure) {
    return getOrCreateSecondaryIndexesFactory(structure).getFieldPositions().stream()
            .map(TIntArrayList::new)
            .toArray(TIntList[]::new);
  }

  /**
   * Returns and creates if necessary the {@link StoreInternals internals} of this store.
   *
   * @param structure The current structure facade
   * @return Internal resources of the store
   */
  protected StoreInternals getOrCreateInternals(final DatastoreStructure structure) {
    return storeInternals.getOrCreate(() -> createInternals(structure));
  }

  private StoreInternals createInternals(final DatastoreStructure structure) {
    // Chunk and partitioning configurations
    final IStoreFormat storeFormat = getOrCreateMetadata(structure).getStoreFormat();
    final int chunkSize = computeChunkSize();
    final IAllocationSettings[] settings = structure.getAllocationSettings(name);

    // Factories to create elements of the store
    final IPartitionContentFactory<IMultiVersionRecordSet> recordSetFactory =
        DatastoreStructure.createRecordSetFactory(
            storeFormat.getRecordFormat(),
            chunkSize,
            settings,
            getOrCreatePartitioning(structure),
            storeFormat.getStoreName());

    final IDictionaryProvider dictionaryProvider =
            DatastoreStructure.createDictionaryProviders(structure, storeFormat);

    // These are the same cached instances that the metadata used, so the positions recorded there
    // match these factories.
    final UniqueIndexesPartitionFactory uniqueIndexesFactory = getOrCreateUniqueIndexesFactory(structure);
    final SecondaryIndexesPartitionFactory secondaryIndexesFactory =
        getOrCreateSecondaryIndexesFactory(structure);

    // Key index
    final List<int[]> uniqueIndexFields = uniqueIndexesFactory.getFieldPositions();
    // This position is an index into uniqueIndexFields, which follows the sorted order of the
    // unique indexes.
    final int keyIndexPosition =
        DatastoreStructure.findKeyIndexPosition(uniqueIndexFields, storeFormat.getKeyFields());

    // References
    final List<IConcreteReferenceFactory> referencesFactories =
        getOrCreateReferenceFactories(structure);

    return new StoreInternals(
        dictionaryProvider,
        duplicateKeyHandler,
        removeUnknownKeyListener,
        properties,
        uniqueIndexesFactory,
        secondaryIndexesFactory,
        keyIndexPosition,
        recordSetFactory,
        referencesFactories);
  }

  private int computeChunkSize() {
    // A chunk size of -1 means "use the default": -1 becomes Chunks.DEFAULT_CHUNK_SIZE, while any
    // other value, for example 256, is used as given. Both the metadata and the internals call
    // this method, so they always agree on the size.
    return chunkSize == -1 ? Chunks.DEFAULT_CHUNK_SIZE : chunkSize;
  }

  @Override
  public String toString() {
    // Only the name and the id are printed, so two definitions with the same name and id look
    // identical here.
    final StringBuilder b = new StringBuilder();
    b.append("StoreDefinition [name=");
    b.append(name);
    b.append(", id=");
    b.append(id);
    b.append("]");
    return b.toString();
  }
}
