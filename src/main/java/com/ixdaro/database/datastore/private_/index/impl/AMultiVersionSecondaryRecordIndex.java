/*
 * Gives a secondary record index base multi-version, transactional handling, using the base,
 * pending transaction and latest version fields inherited from the superclass. Identity,
 * dictionary and chunk-discard calls go straight to the current base and its mapping. A
 * transaction is built on the mapping's own transaction. At prepare-commit the mapping is
 * committed at the epoch and the transaction's base becomes the current base. Each version pairs a
 * base with that base's most recent mapping version, and commitNewLatest installs a version built
 * elsewhere as both base and latest.
 */
package com.ixdaro.database.datastore.private_.index.impl;

import com.ixdaro.database.datastore.private_.index.IInternalSecondaryRecordIndexVersion;
import com.ixdaro.database.datastore.private_.index.IMultiVersionSecondaryRecordIndex;
import com.ixdaro.tech.chunks.internal.memory.IDiscardableChunkComponent;
import com.ixdaro.tech.chunks.internal.pool.impl.ATasksPerNumaNode;
import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.internal.impl.ATransactionalMultiVersion;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;

/**
 * Abstract implementation of {@link IMultiVersionSecondaryRecordIndex} that implements the
 * multi-version management and transaction logic.
 *
 * @param <B> The concrete base type to use underneath.
 */
public abstract class AMultiVersionSecondaryRecordIndex<B extends ASecondaryRecordIndexBase<?>>
    extends ATransactionalMultiVersion<
        B,
        SecondaryRecordIndexTransaction<B>,
        SecondaryRecordIndexVersion<B>>
    implements IMultiVersionSecondaryRecordIndex, IDiscardableChunkComponent {

  protected AMultiVersionSecondaryRecordIndex(final B base) {
    super(base);
  }

  @Override
  public long getIndexId() {
    return base.getIndexId();
  }

  @Override
  public IWritableDictionary<?> getDictionary() {
    return base.getDictionary();
  }

  @Override
  public int[] getFieldPositions() {
    return base.getFieldPositions();
  }

  /**
   * Chunk discard works only on the base's mapping, and the Runnable it returns comes from the
   * mapping unchanged.
   */
  @Override
  public Runnable discardChunk(final int chunkId) {
    return base.getMapping().discardChunk(chunkId);
  }

  @Override
  public boolean isChunkDiscarded(final int chunkId) {
    return base.getMapping().isChunkDiscarded(chunkId);
  }

  @Override
  protected SecondaryRecordIndexTransaction<B> createNewTransaction() {
    // The mapping transaction is fetched or created first, so the index transaction wraps the very
    // transaction the mapping itself tracks.
    final LazyDeleteLinkedIndexTransaction mappingTransaction =
        this.base.getMapping().getOrCreateTransaction();
    return new SecondaryRecordIndexTransaction<>(this.base, mappingTransaction);
  }

  @Override
  protected void afterTransactionPrepareCommit(
      final SecondaryRecordIndexTransaction<B> transaction,
      final IEpoch epoch) {
    // The mapping is committed at the epoch before the transaction's base is adopted, so versions
    // created from this.base afterwards read the committed mapping.
    transaction.getBase().getMapping().commit(epoch);
    this.base = transaction.getBase();
  }

  @Override
  protected SecondaryRecordIndexVersion<B> createVersion(
      final IEpoch epoch,
      final SecondaryRecordIndexTransaction<B> transaction) {

    final LazyDeleteLinkedIndexVersion mappingVersion;
    final B versionBase;

    // With no transaction the version reflects the current base. Otherwise it uses the
    // transaction's base, so base and mapping version always come from the same object.
    if (null == transaction) {
      mappingVersion = this.base.getMapping().getMostRecentVersion();
      versionBase = this.base;
    } else {
      mappingVersion = transaction.getBase().getMapping().getMostRecentVersion();
      versionBase = transaction.getBase();
    }

    return new SecondaryRecordIndexVersion<>(epoch, versionBase, mappingVersion);
  }

  @Override
  public ATasksPerNumaNode compress(final boolean destroyOnly) {
    return this.base.compress(destroyOnly);
  }

  @Override
  public void drop() {
    base.drop();
    // The pending transaction and latest version are cleared only after the base has been dropped.
    transaction = null;
    setLatest(null);
  }

  @Override
  public Runnable destroy() {
    return base.destroy();
  }

  @Override
  public void commitNewLatest(final IInternalSecondaryRecordIndexVersion version) {
    // The cast assumes the version was produced by this kind of index, and any other
    // implementation fails with ClassCastException.
    final SecondaryRecordIndexVersion<B> latestVersion = (SecondaryRecordIndexVersion<B>) version;
    this.base = latestVersion.getBase();
    setLatest(latestVersion);
    // The base and latest are replaced first, then the new base's mapping is told to adopt the
    // version's own mapping version.
    this.base.mapping.commitNewLatest(latestVersion.mappingVersion);
  }

  @Override
  public AMemoryStatistic getMemoryStatistic(
      IInternalMemoryMonitored.IMemoryCollector blockIdsCollector) {
    // The statistic is computed by the base against the most recent version.
    return this.base.getMemoryStatistic(this.getMostRecentVersion());
  }
}
