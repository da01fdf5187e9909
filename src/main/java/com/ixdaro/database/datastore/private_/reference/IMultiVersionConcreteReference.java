package com.ixdaro.database.datastore.private_.reference;

import com.ixdaro.database.datastore.internal.IStoreMetadata;
import com.ixdaro.database.datastore.internal.reference.IReferenceMetadata;
import com.ixdaro.tech.chunks.internal.memory.IDiscardableChunkComponent;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.internal.IDroppableComponent;
import com.ixdaro.tech.mvcc.internal.ITransactionalMultiVersion;

import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;
import java.util.function.LongSupplier;

/**
 * Group of references for different epochs of a store partition.
 */
public interface IMultiVersionConcreteReference extends
  ITransactionalMultiVersion,
  IDiscardableChunkComponent,
  IDroppableComponent {

  /**
   * Generator used to set the instance id of new reference instances.
   */
  LongSupplier ID_GENERATOR = createIdGenerator();

  /**
   * One counter is shared by every reference instance. incrementAndGet is atomic, so concurrent
   * creations get distinct ids, and the first id handed out is 1, never 0.
   */
  private static LongSupplier createIdGenerator() {
    final AtomicLong counter = new AtomicLong();
    return () -> counter.incrementAndGet();
  }

  /**
   * @return the metadata associated to the reference's definition
   */
  IReferenceMetadata getMetadata();

  int getOwnerPartitionId();

  int getTargetPartitionId();

  @Override
  IConcreteReferenceVersion getMostRecentVersion();

  @Override
  IConcreteReferenceVersion commit(final IEpoch targetEpoch);

  @Override
  IConcreteReferenceTransaction getTransaction();

  @Override
  IConcreteReferenceTransaction getOrCreateTransaction();

  /**
   * @return the base
   */
  IConcreteReferenceBase getBase();

  /**
   * This returns the release action instead of performing it. Nothing is freed until the caller
   * runs the Runnable.
   */
  Runnable destroy();

  /**
   * Commits the given version as the new latest one.
   *
   * @param instance the version to commit
   * @see #commit(IEpoch)
   */
  void commitNewLatest(IInternalConcreteReferenceVersion instance);

  /**
   * Drops the underlying data for `this`.
   */
  void drop();

  /**
   * @param callback            the action to apply with the old and new reference bases
   * @param newMetadata         the metadata of the new instance
   * @param newOwnerStoreMetadata the metadata of the owner store of the new instance
   * @return a cloned multi-version instance with the new metadata
   * @see IConcreteReferenceBase#spawnWithNewMetadata(BiConsumer, IReferenceMetadata, IStoreMetadata)
   */
  IMultiVersionConcreteReference spawnWithNewMetadata(
    BiConsumer<IConcreteReferenceBase, IConcreteReferenceBase> callback,
    IReferenceMetadata newMetadata,
    IStoreMetadata newOwnerStoreMetadata
  );

}
