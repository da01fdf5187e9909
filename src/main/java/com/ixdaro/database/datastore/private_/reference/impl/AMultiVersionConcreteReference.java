package com.ixdaro.database.datastore.private_.reference.impl;

import com.ixdaro.database.datastore.internal.reference.IReferenceMetadata;
import com.ixdaro.database.datastore.private_.reference.IInternalConcreteReferenceVersion;
import com.ixdaro.database.datastore.private_.reference.IMultiVersionConcreteReference;
import com.ixdaro.tech.chunks.internal.pool.impl.ATasksPerNumaNode;
import com.ixdaro.tech.chunks.internal.pool.impl.TasksPerNumaNode;
import com.ixdaro.tech.core.internal.util.ArrayUtil;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.internal.impl.ATransactionalMultiVersion;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;

import gnu.trove.list.TIntList;

import java.util.Arrays;
import java.util.function.Supplier;

/**
 * Abstract implementation of {@link IMultiVersionConcreteReference}.
 *
 * <p>This implementation doesn't deal with records access and is meant to be extended by classes
 * handling the retrieval of records from the target store.
 *
 * @param <B> Type of the base
 * @param <T> Type of the associated transaction
 * @param <V> Type of the versions
 */
public abstract class AMultiVersionConcreteReference<
                B extends AConcreteReferenceBase,
                T extends AConcreteReferenceTransaction<B>,
                V extends AConcreteReferenceVersion<B, T, V>>
        extends ATransactionalMultiVersion<B, T, V> implements IMultiVersionConcreteReference {

  /**
   * Create a new {@link AMultiVersionConcreteReference}.
   *
   * @param base The <code>base</code> that will be used for new transactions.
   * @param epoch The <code>epoch</code> of the initial version
   */
  protected AMultiVersionConcreteReference(final B base, final IEpoch epoch) {
    super(base, epoch);
  }

  /**
   * Create a new {@link AMultiVersionConcreteReference}.
   *
   * @param base The <code>base</code> of the reference
   * @param initialVersion The <code>initialVersion</code> of the reference
   * @param transaction The current <code>transaction</code> of the reference
   */
  protected AMultiVersionConcreteReference(
      final B base, final V initialVersion, final T transaction) {
    super(base, initialVersion, transaction);
  }

  /** {@inheritDoc} */
  @Override
  public IReferenceMetadata getMetadata() {
    return this.base.getMetadata();
  }

  /** {@inheritDoc} */
  @Override
  public int getOwnerPartitionId() {
    return this.base.getOwnerPartitionId();
  }

  /** {@inheritDoc} */
  @Override
  public int getTargetPartitionId() {
    return this.base.getTargetPartitionId();
  }

  /** {@inheritDoc} */
  @Override
  public B getBase() {
    return base;
  }

  /**
   * Find the first index in the store that matches all the target fields.
   *
   * @param allIndexedFields Indexed fields in the store on which to search
   * @param fields The target fields
   * @param onNotFound Supplier of the {@link IllegalStateException} to raise, if no index is found
   * @return The index position in the store partition
   */
  protected static int findIndexPosition(
      final TIntList[] allIndexedFields,
      final int[] fields,
      final Supplier<IllegalStateException> onNotFound) {
    final int index = findIndexPosition(allIndexedFields, fields);
    // A negative result from the lookup (-1) is turned into the caller's exception, so this
    // overload never returns a negative position.
    if (index < 0) {
      throw onNotFound.get();
    }
    return index;
  }

  /**
   * Find the first index in the store that matches all the target fields.
   *
   * @param allIndexedFields Indexed fields in the store on which to search
   * @param fields The target fields
   * @return <code>-1</code> if no index was found, else the index position in the store partition
   */
  private static int findIndexPosition(final TIntList[] allIndexedFields, final int[] fields) {
    // The fields are copied and sorted because Arrays.equals compares element by element. For
    // example, fields {3, 1} become {1, 3}, which matches an index listed as [1, 3] but would not
    // match one listed as [3, 1]. The caller's array is left untouched.
    final int[] sortedFields = ArrayUtil.copyAndSort(fields);
    for (int i = 0; i < allIndexedFields.length; i++) {
      // Equality must be exact, so an index with extra or fewer fields never matches. The first
      // matching position wins.
      if (Arrays.equals(sortedFields, allIndexedFields[i].toArray())) {
        return i;
      }
    }
    return -1;
  }

  @Override
  protected void afterTransactionPrepareCommit(final T transaction, final IEpoch epoch) {
    super.afterTransactionPrepareCommit(transaction, epoch);
    // After prepareCommit, the reference adopts the transaction's base, which may differ from the
    // starting one after updateBase, so that later transactions and versions start from it.
    this.base = transaction.getBase();
  }

  @Override
  public Runnable discardChunk(final int chunkId) {
    return this.base.mapping.discardChunk(chunkId);
  }

  @Override
  public boolean isChunkDiscarded(final int chunkId) {
    return this.base.mapping.isChunkDiscarded(chunkId);
  }

  @Override
  public Runnable destroy() {
    return this.base.destroy();
  }

  /** {@inheritDoc} */
  @Override
  public ATasksPerNumaNode compress(boolean destroyOnly) {
    // This kind of reference has nothing to compress, so no tasks are returned, whatever the value
    // of destroyOnly.
    return TasksPerNumaNode.empty();
  }

  @Override
  public void drop() {
    // Dropping clears both the pending transaction and the latest version.
    this.transaction = null;
    this.setLatest(null);
  }

  /** {@inheritDoc} */
  @Override
  public String toString() {
    return getClass().getSimpleName() + "{" + getMetadata().getName() + "}";
  }

  @Override
  public AMemoryStatistic getMemoryStatistic(
      IInternalMemoryMonitored.IMemoryCollector blockIdsCollector) {
    // Memory is reported from the most recent version only, and its base's mapping is the one
    // measured.
    return ((AConcreteReferenceVersion) getMostRecentVersion()).getMemoryStatistic(blockIdsCollector);
  }

  @Override
  public void commitNewLatest(IInternalConcreteReferenceVersion version) {
    @SuppressWarnings("unchecked")
    final V latestVersion = (V) version;
    // The base is switched before the latest version is published, so it matches the version being
    // exposed.
    this.base = latestVersion.getBase();
    this.setLatest(latestVersion);
  }
}
