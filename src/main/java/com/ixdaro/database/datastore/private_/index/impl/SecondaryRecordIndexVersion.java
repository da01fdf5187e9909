/*
 * View of a secondary index at one epoch, pairing the shared base, which holds the dictionary and
 * the key logic, with the mapping version of the same epoch. Lookups turn a point into a key
 * through the base and read rows from that mapping version. Squash and discard calls are forwarded
 * to the mapping version. Rewrite builds a new version from the rewritten mapping and the
 * rewritten base.
 */
package com.ixdaro.database.datastore.private_.index.impl;

import com.ixdaro.database.datastore.private_.index.IInternalIndexVersion;
import com.ixdaro.database.datastore.private_.index.IInternalSecondaryRecordIndexVersion;
import com.ixdaro.tech.bitmap.internal.IBitmap;
import com.ixdaro.tech.bitmap.internal.IClearableBitmap;
import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.internal.impl.ABasedVersion;
import com.ixdaro.tech.mvcc.internal.structure.IVersionTreeRewriting;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;

import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Implementation of {@link IInternalSecondaryRecordIndexVersion}.
 */
public class SecondaryRecordIndexVersion<B extends ASecondaryRecordIndexBase<?>>
    extends ABasedVersion<SecondaryRecordIndexVersion<B>, B, SecondaryRecordIndexTransaction<B>>
    implements IInternalSecondaryRecordIndexVersion {

  /** The version of the mapping at the same epoch. */
  protected final LazyDeleteLinkedIndexVersion mappingVersion;

  /** {@code true} iff the index have been discarded. */
  protected volatile boolean isDiscarded;

  /** Constructor. */
  public SecondaryRecordIndexVersion(
      final IEpoch epoch, B base, LazyDeleteLinkedIndexVersion mappingVersion) {
    super(epoch, base);
    this.mappingVersion = mappingVersion;
  }

  @Override
  public int[] getFieldPositions() {
    return base.getFieldPositions();
  }

  @Override
  public IBitmap getRows(final int[] point) {
    // Same lookup path as in the transaction, but it reads this epoch's mapping version instead of
    // a transaction.
    return base.getRows(mappingVersion, point);
  }

  @Override
  public void fetchRows(int[] point, Supplier<IClearableBitmap> bitmap) {
    base.fetchRows(mappingVersion, point, bitmap);
  }

  @Override
  public void fetchRows(List<int[]> points, Supplier<IClearableBitmap> result) {
    base.fetchRows(mappingVersion, points, result);
  }

  @Override
  public boolean hasDictionary() {
    // Returns true without checking anything: getDictionary always hands back the base's
    // dictionary.
    return true;
  }

  @Override
  public IWritableDictionary<?> getDictionary() {
    return base.getDictionary();
  }

  @Override
  public void squash(
      final IInternalSecondaryRecordIndexVersion versionBefore,
      Set<IInternalSecondaryRecordIndexVersion> forcefullyDiscardedVersions) {
    // Unwraps the earlier version to its mapping version so that the squash works from mapping to
    // mapping; a null versionBefore is passed on as null. The cast requires versionBefore to be a
    // SecondaryRecordIndexVersion.
    IInternalIndexVersion mappingVersionBefore =
        (versionBefore == null) ? null : ((SecondaryRecordIndexVersion) versionBefore).mappingVersion;

    // Null goes in place of the set of forcefully discarded versions, which is not passed on to
    // the mapping.
    mappingVersion.squash(mappingVersionBefore, null);
  }

  @Override
  public void squashAllAfter() {
    mappingVersion.squashAllAfter();
  }

  @Override
  public String toString() {
    // Gives a label of the form SRIV(epoch)@hash, where the hash tells apart versions that share
    // an epoch.
    return "SRIV(" + epoch.toHumanString() + ")@" + hashCode();
  }

  @Override
  public void markAsDiscarded() {
    // Discarding is forwarded to the mapping version.
    mappingVersion.markAsDiscarded();
  }

  @Override
  public AMemoryStatistic getMemoryStatistic(
      IInternalMemoryMonitored.IMemoryCollector blockIdsCollector) {
    // The base builds the statistic for this version; the block id collector is not used.
    return base.getMemoryStatistic(this);
  }

  @Override
  public SecondaryRecordIndexVersion<B> rewrite(
      IEpoch newEpoch, IVersionTreeRewriting.IVersionRewriteContext rewriteContext) {
    // The mapping version and the base are each looked up in the rewrite context, so the new
    // version pairs the rewritten mapping with the rewritten base under newEpoch.
    LazyDeleteLinkedIndexVersion newMapping = rewriteContext.getRewrittenVersion(mappingVersion);

    return new SecondaryRecordIndexVersion<B>(
        newEpoch, rewriteContext.getRewrittenBase(base), newMapping);
  }

  @Override
  public void registerUnderlyingBases(final Consumer<Object> baseConsumer) {
    // Reports the base first, then lets the mapping version report its own bases.
    baseConsumer.accept(base);
    mappingVersion.registerUnderlyingBases(baseConsumer);
  }
}
