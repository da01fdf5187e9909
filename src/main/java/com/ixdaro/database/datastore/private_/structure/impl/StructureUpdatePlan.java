/*
 * Holds an ordered list of update actions and the metadata holder they apply to. accept hands each
 * action to the visitor in list order, while getAfterCommitActions wraps each action's afterCommit
 * step in a Runnable so it can be run once the commit is done.
 */
package com.ixdaro.database.datastore.private_.structure.impl;

import com.ixdaro.database.datastore.internal.IMultiVersionDatastoreSchema;
import com.ixdaro.database.datastore.private_.structure.IStructureUpdatePlan;
import com.ixdaro.database.datastore.private_.structure.IUpdateActionVisitor;
import com.ixdaro.database.datastore.private_.structure.action.IUpdateAction;

import java.util.List;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.ToString;

/**
 * Implementation of {@link IStructureUpdatePlan}.
 *
 */
@ToString
public class StructureUpdatePlan implements IStructureUpdatePlan {

  /** The list of update actions. */
  protected final List<IUpdateAction> actions;

  /** The metadata holder. */
  @Getter protected final StoreMetadataHolder storeMetadataHolder;

  /**
   * Constructor.
   *
   * @param actions The list of update actions.
   * @param storeMetadataHolder The metadata holder.
   */
  public StructureUpdatePlan(
      final List<IUpdateAction> actions, final StoreMetadataHolder storeMetadataHolder) {
    // The list is stored as given, so its order is the order in which actions are visited.
    this.actions = actions;
    this.storeMetadataHolder = storeMetadataHolder;
  }

  @Override
  public void accept(final IUpdateActionVisitor visitor) {
    // If one action's accept throws, the actions after it are not visited.
    this.actions.forEach(a -> a.accept(visitor));
  }

  protected List<IUpdateAction> getActions() {
    return this.actions;
  }

  @Override
  public List<Runnable> getAfterCommitActions(final IMultiVersionDatastoreSchema datastoreSchema) {
    // afterCommit is not called here; each Runnable calls it only when run, one per action, in
    // list order.
    return this.actions
        .stream()
        .map(action -> (Runnable) () -> action.afterCommit(datastoreSchema))
        .collect(Collectors.toList());
  }
}
