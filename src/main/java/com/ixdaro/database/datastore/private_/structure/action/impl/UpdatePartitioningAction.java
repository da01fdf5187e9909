/*
 * Describes a change to how one store is partitioned. It holds the store name and lazy suppliers
 * of metadata, internals and allocation settings, and it collects partition versions paired with
 * their parent store version while the update runs. It covers any other partitioning change,
 * dictionary rebuild, concurrent dictionary setting, or index or reference initialization on the
 * same store, because re-partitioning already redoes that work.
 */
package com.ixdaro.database.datastore.private_.structure.action.impl;

import com.ixdaro.database.datastore.internal.IStoreMetadata;
import com.ixdaro.database.datastore.internal.IStoreVersion;
import com.ixdaro.database.datastore.private_.IStorePartitionVersion;
import com.ixdaro.database.datastore.private_.impl.StoreInternals;
import com.ixdaro.database.datastore.private_.structure.IUpdateActionVisitor;
import com.ixdaro.database.datastore.private_.structure.action.IInitializeIndexAction;
import com.ixdaro.database.datastore.private_.structure.action.IInitializeReferenceAction;
import com.ixdaro.database.datastore.private_.structure.action.IRebuildIndexDictionaryAction;
import com.ixdaro.database.datastore.private_.structure.action.ISetIndexDictionariesConcurrentAction;
import com.ixdaro.database.datastore.private_.structure.action.IUpdateAction;
import com.ixdaro.database.datastore.private_.structure.action.IUpdatePartitioningAction;
import com.ixdaro.database.datastore.private_.structure.action.IUpdateStoreAction;
import com.ixdaro.tech.chunks.api.IAllocationSettings;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

/** Default implementation of {@link IUpdatePartitioningAction}. */
@Getter
@RequiredArgsConstructor
@ToString(of = "storeName")
public class UpdatePartitioningAction implements IUpdatePartitioningAction {

  /** Name of the store whose partitioning is updated. */
  private final String storeName;

  /** Lazy supplier of the {@link IStoreMetadata} of the store. */
  private final Supplier<IStoreMetadata> storeMetadata;
  /** Lazy supplier of the internals of the store. */
  private final Supplier<StoreInternals> storeInternals;

  private final Supplier<IAllocationSettings[]> allocationSettings;

  /**
   * The set comes from ConcurrentHashMap, so versions can be recorded from several threads without
   * outside locking; it keeps no insertion order.
   */
  private final Set<SubPartitionVersion> partitionVersions = ConcurrentHashMap.newKeySet();

  @Override
  public void recordPartitionVersion(IStorePartitionVersion partitionVersion, IStoreVersion parentVersion) {
    // Each call wraps the partition version with its parent store version so both are kept
    // together.
    this.partitionVersions.add(new SubPartitionVersion(partitionVersion, parentVersion));
  }

  @Override
  public void accept(IUpdateActionVisitor visitor) {
    visitor.visit(this);
  }

  @Override
  public boolean implies(IUpdateAction otherAction) {
    // Every listed type is handled as an IUpdateStoreAction and matched only by store name. Any
    // other action gives false.
    if (otherAction instanceof IUpdatePartitioningAction
        || otherAction instanceof IRebuildIndexDictionaryAction
        || otherAction instanceof ISetIndexDictionariesConcurrentAction
        || otherAction instanceof IInitializeIndexAction
        || otherAction instanceof IInitializeReferenceAction) {
      IUpdateStoreAction action = (IUpdateStoreAction) otherAction;
      return this.storeName.equals(action.getStoreName());
    }
    return false;
  }
}
