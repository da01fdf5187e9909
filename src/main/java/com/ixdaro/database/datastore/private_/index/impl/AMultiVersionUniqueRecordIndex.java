/*
 * Gives a unique record index base multi-version, transactional handling, using the base, pending
 * transaction and latest version fields inherited from the superclass. Reads of identity and
 * dictionary go to the current base. New transactions start from the base mapping's integer-array
 * transaction, which subclasses wrap through the abstract factory method. Prepare-commit commits
 * the mapping at the epoch and then adopts the transaction's base. Versions pair a base with its
 * mapping's most recent version, and commitNewLatest installs an externally built version.
 */
package com.ixdaro.database.datastore.private_.index.impl;

import com.ixdaro.database.datastore.private_.index.IInternalUniqueRecordIndexVersion;
import com.ixdaro.database.datastore.private_.index.IMultiVersionUniqueRecordIndex;
import com.ixdaro.tech.chunks.internal.pool.impl.ATasksPerNumaNode;
import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.internal.array.impl.IntegerArrayTransaction;
import com.ixdaro.tech.mvcc.internal.array.impl.IntegerArrayVersion;
import com.ixdaro.tech.mvcc.internal.impl.ATransactionalMultiVersion;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;

/**
 * Abstract implementation of {@link IMultiVersionUniqueRecordIndex} that implements the
 * multi-version management and transaction logic.
 *
 * @param <B> The concrete base type to use underneath.
 */
public abstract class AMultiVersionUniqueRecordIndex<B extends AUniqueRecordIndexBase<?>>
    extends ATransactionalMultiVersion<
        B,
        AUniqueRecordIndexTransaction<B>,
        UniqueRecordIndexVersion<B>>
    implements IMultiVersionUniqueRecordIndex {

  protected AMultiVersionUniqueRecordIndex(final B base) {
    super(base);
  }

  @Override
  public long getIndexId() {
    return this.base.getIndexId();
  }

  @Override
  public IWritableDictionary<?> getDictionary() {
    return this.base.getDictionary();
  }

  @Override
  public int[] getFieldPositions() {
    return this.base.getFieldPositions();
  }

  @Override
  protected AUniqueRecordIndexTransaction<B> createNewTransaction() {
    // The mapping's transaction is obtained here so each subclass only decides how to wrap it, not
    // how it is created.
    return this.createNewTransaction(this.base.getMapping().getOrCreateTransaction());
  }

  /**
   * Subclasses build the concrete transaction around the given mapping transaction.
   */
  protected abstract AUniqueRecordIndexTransaction<B> createNewTransaction(
      IntegerArrayTransaction mappingTransaction);

  @Override
  protected void afterTransactionPrepareCommit(
      final AUniqueRecordIndexTransaction<B> transaction,
      final IEpoch epoch) {
    // Mapping commit comes before adopting the base, so this.base never points at a base whose
    // mapping is still uncommitted at this epoch.
    transaction.getBase().getMapping().commit(epoch);
    this.base = transaction.getBase();
  }

  @Override
  protected UniqueRecordIndexVersion<B> createVersion(
      final IEpoch epoch,
      final AUniqueRecordIndexTransaction<B> transaction) {

    final IntegerArrayVersion mappingVersion;
    final B versionBase;

    // A null transaction yields a version of the current base. Otherwise the transaction's base
    // and its mapping version are paired.
    if (null == transaction) {
      mappingVersion = this.base.getMapping().getMostRecentVersion();
      versionBase = this.base;
    } else {
      mappingVersion = transaction.getBase().getMapping().getMostRecentVersion();
      versionBase = transaction.getBase();
    }

    return new UniqueRecordIndexVersion<>(epoch, versionBase, mappingVersion);
  }

  @Override
  public ATasksPerNumaNode compress() {
    // The no-argument form compresses with destroyOnly set to false.
    return compress(false);
  }

  @Override
  public ATasksPerNumaNode compress(boolean destroyOnly) {
    return this.base.compress(destroyOnly);
  }

  @Override
  public void drop() {
    base.drop();
    // The transaction and latest version are cleared after the base is dropped.
    transaction = null;
    setLatest(null);
  }

  @Override
  public Runnable destroy() {
    return base.destroy();
  }

  @Override
  public void commitNewLatest(final IInternalUniqueRecordIndexVersion version) {
    // The cast fails with ClassCastException for versions not built by this kind of index.
    final UniqueRecordIndexVersion<B> latestVersion = (UniqueRecordIndexVersion<B>) version;
    this.base = latestVersion.getBase();
    setLatest(latestVersion);
    // The mapping version is read through the interface, after base and latest have already been
    // switched to the new version.
    this.base.getMapping().commitNewLatest(version.getMapping());
  }

  @Override
  public AMemoryStatistic getMemoryStatistic(
      IInternalMemoryMonitored.IMemoryCollector blockIdsCollector) {
    // Unlike the secondary index, the collector is passed through to the base together with the
    // most recent version.
    return this.base.getMemoryStatistic(this.getMostRecentVersion(), blockIdsCollector);
  }
}
