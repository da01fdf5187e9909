/*
 * Holds one partition of a store at one epoch: its record set version, unique and secondary index
 * versions, an optional key index and concrete reference versions. The constructor checks that
 * every component belongs to the partition's epoch before storing it. Discarding and squashing go
 * to the records and then to each index in array order. The memory statistic builds a tree over
 * the same components. Rewriting builds a new instance for a new epoch and maps each index and
 * reference to its position in the new store layout.
 */
package com.ixdaro.database.datastore.private_.impl;

import com.ixdaro.database.datastore.internal.IStoreMetadata;
import com.ixdaro.database.datastore.internal.reference.IReferenceMetadata;
import com.ixdaro.database.datastore.private_.IInternalRecordSetVersion;
import com.ixdaro.database.datastore.private_.IInternalStorePartitionVersion;
import com.ixdaro.database.datastore.private_.index.IInternalSecondaryRecordIndexVersion;
import com.ixdaro.database.datastore.private_.index.IInternalUniqueRecordIndexVersion;
import com.ixdaro.database.datastore.private_.index.ISecondaryRecordIndex;
import com.ixdaro.database.datastore.private_.index.IUniqueRecordIndex;
import com.ixdaro.database.datastore.private_.reference.IConcreteReference;
import com.ixdaro.database.datastore.private_.reference.IConcreteReferenceVersion;
import com.ixdaro.database.datastore.private_.reference.IInternalConcreteReferenceVersion;
import com.ixdaro.database.datastore.private_.structure.DatastoreVersionKeys;
import com.ixdaro.tech.chunks.internal.pool.IMixedWorkloadPool;
import com.ixdaro.tech.core.internal.collections.impl.StreamUtil;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.internal.impl.ABasedVersion;
import com.ixdaro.tech.mvcc.internal.structure.IVersionTreeRewriting;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatisticBuilder;
import com.ixdaro.tech.observability.internal.memory.DefaultMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ForkJoinTask;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import lombok.Getter;

/**
 * The three type arguments tie this version to its base and transaction type in the versioning
 * framework; partition id, pool, task submission and metadata are all read from the base.
 */
public class StorePartitionVersion
    extends ABasedVersion<StorePartitionVersion, StorePartitionBase, StorePartitionTransaction>
    implements IInternalStorePartitionVersion {

  /**
   * Always has exactly the partition's epoch id, because the constructor rejects any other.
   */
  @Getter
  protected final IInternalRecordSetVersion records;

  /**
   * Position i is the one returned by getConcreteReference(i); each entry's epoch may be older
   * than the partition's but never newer.
   */
  protected final List<IInternalConcreteReferenceVersion> concreteReferences;

  /** Unique indexes. */
  @Getter
  protected final IInternalUniqueRecordIndexVersion[] uniqueIndexes;

  /** Secondary indexes */
  @Getter
  protected final IInternalSecondaryRecordIndexVersion[] secondaryIndexes;

  /** The key index if it was configured, <code>null</code> otherwise. */
  protected final IInternalUniqueRecordIndexVersion keyIndex;

  /**
   * Create an instance of {@link StorePartitionVersion}.
   *
   * @param epoch The epoch
   * @param base The base of this version
   * @param records The records version
   * @param concreteReferences The concrete references
   * @param uniqueIndexes The unique indexes
   * @param secondaryIndexes The secondary indexes
   * @param keyIndexPosition The position of the key index if there is one
   */
  public StorePartitionVersion(
      final IEpoch epoch,
      final StorePartitionBase base,
      final IInternalRecordSetVersion records,
      final List<IInternalConcreteReferenceVersion> concreteReferences,
      final IInternalUniqueRecordIndexVersion[] uniqueIndexes,
      final IInternalSecondaryRecordIndexVersion[] secondaryIndexes,
      final int keyIndexPosition) {
    super(epoch, base);

    // The records must carry the same epoch id, not just a compatible one; a mismatch fails
    // construction with IllegalStateException.
    if (epoch.getId() != records.getEpochId()) {
      throw new IllegalStateException(
          "Partition has epoch " + epoch + ", but records have epoch " + records.getEpoch());
    }
    this.records = records;

    // A negative position means the store has no key index. A non-negative one must be a valid
    // slot of uniqueIndexes, otherwise the array access throws. The key index is the same object
    // as that array entry, which the memory statistic relies on when it skips it by identity.
    if (keyIndexPosition >= 0) {
      this.keyIndex = uniqueIndexes[keyIndexPosition];
    } else {
      this.keyIndex = null;
    }
    // Every unique index must share the partition's epoch id exactly; the first mismatch aborts
    // construction.
    for (IInternalUniqueRecordIndexVersion uniqueIndex : uniqueIndexes) {
      if (epoch.getId() != uniqueIndex.getEpochId()) {
        throw new IllegalStateException(
            "Partition epoch=" + epoch + ", unique index epoch=" + uniqueIndex.getEpoch());
      }
    }
    this.uniqueIndexes = uniqueIndexes;

    // Secondary indexes follow the same exact-epoch rule as unique indexes.
    for (IInternalSecondaryRecordIndexVersion secondaryIndex : secondaryIndexes) {
      if (epoch.getId() != secondaryIndex.getEpochId()) {
        throw new IllegalStateException(
            "Partition epoch=" + epoch + ", secondary index epoch=" + secondaryIndex.getEpoch());
      }
    }
    this.secondaryIndexes = secondaryIndexes;

    // References are only checked for not being newer, because a reference may keep an older
    // version. With partition epoch 7, references at epoch 5 or 7 pass and one at 8 throws; this
    // throws IllegalArgumentException, unlike the index checks.
    for (IConcreteReferenceVersion reference : concreteReferences) {
      if (epoch.getId() < reference.getEpochId()) {
        throw new IllegalArgumentException(
            "Partition has epoch " + epoch + " but reference has epoch " + reference.getEpoch());
      }
    }
    this.concreteReferences = concreteReferences;
  }

  @Override
  public int getPartitionId() {
    return this.base.getPartitionId();
  }

  @Override
  public IMixedWorkloadPool getMixedWorkloadPool() {
    return this.base.getMixedWorkloadPool();
  }

  @Override
  public void submitTask(final ForkJoinTask<?> task) {
    this.base.submitTask(task);
  }

  @Override
  public IInternalUniqueRecordIndexVersion getKeyIndex() {
    return this.keyIndex;
  }

  @Override
  public IInternalConcreteReferenceVersion getConcreteReference(final int index) {
    // Follows list order; an index outside 0..getReferenceCount()-1 throws from List.get.
    return this.concreteReferences.get(index);
  }

  @Override
  public int getReferenceCount() {
    return this.concreteReferences.size();
  }

  @Override
  public String toString() {
    return "Partition " + getPartitionId()
        + " of Store " + getStoreMetadata().getName()
        + " epoch " + getEpochId();
  }

  @Override
  public IStoreMetadata getStoreMetadata() {
    return this.base.getMetadata();
  }

  @Override
  public void markAsDiscarded() {
    // Reaches the records and every unique and secondary index; the concrete references are not
    // marked here.
    this.records.markAsDiscarded();

    for (IInternalUniqueRecordIndexVersion uniqueIndex : this.uniqueIndexes) {
      uniqueIndex.markAsDiscarded();
    }

    for (IInternalSecondaryRecordIndexVersion secondaryIndex : this.secondaryIndexes) {
      secondaryIndex.markAsDiscarded();
    }

  }

  @Override
  public void squash(
      final IInternalStorePartitionVersion versionBefore,
      final Set<IInternalStorePartitionVersion> forcefullyDiscardedVersions) {
    // A null versionBefore squashes each component against nothing. Each component passes null as
    // its second argument, whatever set the caller passed in.
    final IInternalRecordSetVersion recordsVersionBefore = versionBefore == null ? null :
        versionBefore.getRecords();

    this.records.squash(recordsVersionBefore, null);

    // Pairs slot i of this version with slot i of versionBefore, so both must have the same index
    // layout; a shorter array in versionBefore throws ArrayIndexOutOfBoundsException.
    for (int i = 0; i < this.uniqueIndexes.length; i++) {
      final IInternalUniqueRecordIndexVersion before = versionBefore == null ? null :
          versionBefore.getUniqueIndexes()[i];
      this.uniqueIndexes[i].squash(before, null);
    }

    for (int i = 0; i < this.secondaryIndexes.length; i++) {
      final IInternalSecondaryRecordIndexVersion before = versionBefore == null ? null :
          versionBefore.getSecondaryIndexes()[i];
      this.secondaryIndexes[i].squash(before, null);
    }
  }

  @Override
  public void squashAllAfter() {
    // Goes in the same order as squash: records first, then unique indexes, then secondary
    // indexes.
    this.records.squashAllAfter();
    for (IInternalUniqueRecordIndexVersion uniqueIndex : this.uniqueIndexes) {
      uniqueIndex.squashAllAfter();
    }
    for (IInternalSecondaryRecordIndexVersion secondaryIndex : this.secondaryIndexes) {
      secondaryIndex.squashAllAfter();
    }
  }

  @Override
  public AMemoryStatistic getMemoryStatistic(
      final IInternalMemoryMonitored.IMemoryCollector blockIdsCollector) {
    // The root node is named "StorePartition" and carries the partition id. Children are added in
    // this order: OwnedReferences when references exist, then the index nodes, then the records.
    final AMemoryStatisticBuilder<DefaultMemoryStatistic> builder =
        new DefaultMemoryStatistic.Builder().withName("StorePartition")
            .withCreatorClasses(StorePartitionVersion.class)
            .withAttribute("partitionId", getPartitionId());

    // An empty reference list adds no OwnedReferences node at all; null entries in a non-empty
    // list are skipped.
    if (!this.concreteReferences.isEmpty()) {
      // Add references
      final AMemoryStatisticBuilder<DefaultMemoryStatistic> refB =
          new DefaultMemoryStatistic.Builder().withName("OwnedReferences")
              .withCreatorClasses(getClass());
      for (IConcreteReferenceVersion ref : this.concreteReferences) {
        if (ref != null) {
          refB.withChild(ref.getMemoryStatistic(blockIdsCollector));
        }
      }
      builder.withChild(refB.build());
    }
    addIndexesToMemoryStatistic(blockIdsCollector, builder);

    builder.withChild(this.records.getMemoryStatistic(blockIdsCollector));

    return builder.build();
  }

  /**
   * Creates the part of the {@link AMemoryStatistic} related to indexes (key, unique and
   * secondary) and adds it to the global {@link AMemoryStatisticBuilder}.
   *
   * @param blockIdsCollector Collector for the blocks
   * @param builder Memory statistic builder
   */
  private void addIndexesToMemoryStatistic(
      IInternalMemoryMonitored.IMemoryCollector blockIdsCollector,
      AMemoryStatisticBuilder<DefaultMemoryStatistic> builder) {
    // Add key index if present
    if (this.keyIndex != null) {
      // The key index gets its own node named "KeyIndex" and is excluded from UniqueIndices below,
      // so its memory is counted once.
      builder.withChild(this.keyIndex.getMemoryStatistic(blockIdsCollector)
          .setName("KeyIndex"));
    }

    // Add unique indices other than the key index, if present
    if (this.uniqueIndexes.length > 0) {
      // Created whenever any unique index exists; if the only one is the key index, this node is
      // added with no children.
      final AMemoryStatisticBuilder<DefaultMemoryStatistic> primB =
          new DefaultMemoryStatistic.Builder()
              .withName("UniqueIndices")
              .withCreatorClasses(getClass());
      for (IInternalUniqueRecordIndexVersion idx : this.uniqueIndexes) {
        if ((idx != null) && idx != this.keyIndex) {
          primB.withChild(idx.getMemoryStatistic(blockIdsCollector));
        }
      }
      builder.withChild(primB.build());
    }

    // Add secondary indices, if present
    if (this.secondaryIndexes.length > 0) {
      // Null entries are skipped, but the SecondaryIndices node is added whenever the array is
      // non-empty.
      final AMemoryStatisticBuilder<DefaultMemoryStatistic> secB =
          new DefaultMemoryStatistic.Builder()
              .withName("SecondaryIndices")
              .withCreatorClasses(getClass());
      for (IInternalSecondaryRecordIndexVersion secIdx : this.secondaryIndexes) {
        if (secIdx != null) {
          secB.withChild(secIdx.getMemoryStatistic(blockIdsCollector));
        }
      }
      builder.withChild(secB.build());
    }
  }

  @Override
  public void registerUnderlyingBases(final Consumer<Object> baseConsumer) {
    // The partition's own base goes first. Then come the records, each unique index, each
    // secondary index and each reference, so the consumer sees every base reachable from this
    // version.
    baseConsumer.accept(this.base);
    this.records.registerUnderlyingBases(baseConsumer);
    Stream.of(this.uniqueIndexes)
        .forEach(v -> v.registerUnderlyingBases(baseConsumer));
    Stream.of(this.secondaryIndexes)
        .forEach(v -> v.registerUnderlyingBases(baseConsumer));
    this.concreteReferences
        .forEach(v -> v.registerUnderlyingBases(baseConsumer));
  }

  @Override
  public StorePartitionVersion rewrite(
      final IEpoch newEpoch,
      final IVersionTreeRewriting.IVersionRewriteContext rewriteContext) {
    // The base and records go through the context. Indexes and references are then realigned with
    // the new base's layout, which may order or select them differently from this version.
    final StorePartitionBase newBase = rewriteContext.getRewrittenBase(this.base);
    final IInternalRecordSetVersion newRecords =
        rewriteContext.getRewrittenVersion(this.records);

    // Rewrite the indices
    final IInternalUniqueRecordIndexVersion[] newUniqueIndexes = rewriteUniqueIndexes(newBase, rewriteContext);

    final IInternalSecondaryRecordIndexVersion[] newSecondaryIndexes = rewriteSecondaryIndexes(newBase,
        rewriteContext);

    // Rewrite references
    final List<IInternalConcreteReferenceVersion> newConcreteReferences = rewriteReferences(newBase, rewriteContext);

    // The constructor runs its epoch checks again, so the context must return components at
    // newEpoch. The key index position comes from the new base, so it points into the new unique
    // index array.
    return new StorePartitionVersion(
        newEpoch,
        newBase,
        newRecords,
        newConcreteReferences,
        newUniqueIndexes,
        newSecondaryIndexes,
        newBase.getStoreInternals().getKeyIndexPosition());
  }

  protected IInternalUniqueRecordIndexVersion[] rewriteUniqueIndexes(StorePartitionBase newBase, IVersionTreeRewriting.IVersionRewriteContext rewriteContext) {
    //old indexes
    List<String> oldFieldNames = this.getStoreMetadata().getFieldNames();
    // Each old index is named by the set of its field names rather than positions, which keeps
    // matches across field reordering. For example, with old fields [a,b,c], positions {2,0} give
    // {c,a}; with new fields [c,a,b], positions {0,1} also give {c,a}, so the two match.
    List<Set<String>> oldIndexFields =
        Stream.of(this.uniqueIndexes)
            .map(IUniqueRecordIndex::getFieldPositions)
            .map(fieldPositions -> IntStream.of(fieldPositions).mapToObj(oldFieldNames::get).collect(Collectors.toSet()))
            .toList();

    // new indexes
    List<String> newFieldNames = newBase.getMetadata().getFieldNames();
    List<Set<String>> newIndexFields =
        newBase.getStoreInternals().getUniqueIndexesFactory().getFieldPositions().stream()
            .map(fields -> IntStream.of(fields).mapToObj(newFieldNames::get).collect(Collectors.toSet()))
            .collect(Collectors.toList());
    // For each new position, a sub-version stored under UniqueIndexKey(newPos) wins. Otherwise the
    // matching old index is rewritten. A new index with no old match (indexOf gives -1) needs such
    // a sub-version, or the array access throws.
    return StreamUtil.ofIndexes(newIndexFields).mapToObj(newPos -> {
      // indexOf returns the first equal set, so if two old indexes cover the same fields, both new
      // matches map to the first.
      final int oldPos = oldIndexFields.indexOf(newIndexFields.get(newPos));
      DatastoreVersionKeys.UniqueIndexKey subVersionKey = new DatastoreVersionKeys.UniqueIndexKey(newPos);
      if (rewriteContext.hasSubVersion(this, subVersionKey)) {
        return (IInternalUniqueRecordIndexVersion) rewriteContext.getSubVersion(this,
            subVersionKey);
      }
      return rewriteContext.getRewrittenVersion(this.uniqueIndexes[oldPos]);
    }).toArray(IInternalUniqueRecordIndexVersion[]::new);
  }

  protected IInternalSecondaryRecordIndexVersion[] rewriteSecondaryIndexes(StorePartitionBase newBase, IVersionTreeRewriting.IVersionRewriteContext rewriteContext) {
    //old indexes
    List<String> oldFieldNames = this.getStoreMetadata().getFieldNames();
    // Secondary indexes are matched by field-name sets exactly as unique indexes are, using the
    // secondary index factory of the new base.
    List<Set<String>> oldIndexFields =
        Stream.of(this.secondaryIndexes).map(ISecondaryRecordIndex::getFieldPositions)
            .map(fieldPositions -> IntStream.of(fieldPositions).mapToObj(oldFieldNames::get).collect(Collectors.toSet()))
            .toList();

    // new indexes
    List<String> newFieldNames = newBase.getMetadata().getFieldNames();
    List<Set<String>> newIndexFields =
        newBase.getStoreInternals().getSecondaryIndexesFactory().getFieldPositions().stream()
            .map(fields -> IntStream.of(fields).mapToObj(newFieldNames::get).collect(Collectors.toSet()))
            .collect(Collectors.toList());
    // A sub-version under SecondaryIndexKey(newPos) takes precedence. Otherwise the old secondary
    // index at the matched position is rewritten, which requires a match.
    return StreamUtil.ofIndexes(newIndexFields).mapToObj(newPos -> {
      final int oldPos = oldIndexFields.indexOf(newIndexFields.get(newPos));
      final DatastoreVersionKeys.SecondaryIndexKey subVersionKey = new DatastoreVersionKeys.SecondaryIndexKey(newPos);
      if (rewriteContext.hasSubVersion(this, subVersionKey)) {
        return (IInternalSecondaryRecordIndexVersion) rewriteContext.getSubVersion(this,
            subVersionKey);
      }
      return rewriteContext.getRewrittenVersion(this.secondaryIndexes[oldPos]);

    }).toArray(IInternalSecondaryRecordIndexVersion[]::new);
  }

  protected List<IInternalConcreteReferenceVersion> rewriteReferences(StorePartitionBase newBase, IVersionTreeRewriting.IVersionRewriteContext rewriteContext) {
    //old Refs
    List<IReferenceMetadata> oldRefMetas =
        this.concreteReferences.stream().map(IConcreteReference::getMetadata).toList();

    // new Refs
    final List<IReferenceMetadata> newRefMetas = newBase.getMetadata().getReferencesMetadata();
    // Old and new references are matched by equal metadata through List.indexOf; -1 marks a new
    // reference with no old counterpart.
    final int[] newPosToOldPos = newRefMetas.stream().mapToInt(oldRefMetas::indexOf).toArray();

    return StreamUtil.ofIndexes(newRefMetas).mapToObj(newRefPos -> {
      final int oldRefPos = newPosToOldPos[newRefPos];
      // Unlike the index keys, the reference sub-version key is the reference name, read from the
      // new base's reference at the same position.
      String refName = newBase.getReferences().get(newRefPos).getMetadata().getName();
      DatastoreVersionKeys.VersionReferenceKey subVersionKey = new DatastoreVersionKeys.VersionReferenceKey(refName);
      if (rewriteContext.hasSubVersion(this, subVersionKey)) {
        return (IInternalConcreteReferenceVersion) rewriteContext.getSubVersion(this,
            subVersionKey);
      }
      // Reached only without a sub-version; oldRefPos must then be a real match, since
      // List.get(-1) throws.
      return rewriteContext.getRewrittenVersion(
          this.concreteReferences.get(oldRefPos));

    }).toList();
  }
}
