/*
 * Marks that the indexes of one store must be updated, with its store metadata resolved lazily.
 * One such action covers any other index update of the same store, compared by store name.
 */
package com.ixdaro.database.datastore.private_.structure.action.impl;

import com.ixdaro.database.datastore.internal.IStoreMetadata;
import com.ixdaro.database.datastore.private_.structure.IUpdateActionVisitor;
import com.ixdaro.database.datastore.private_.structure.action.IUpdateAction;
import com.ixdaro.database.datastore.private_.structure.action.IUpdateIndexesAction;

import java.util.function.Supplier;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

/** Default implementation of {@link IUpdateIndexesAction}. */
@Getter
@RequiredArgsConstructor
@ToString(of = "storeName")
public class UpdateIndexesAction implements IUpdateIndexesAction {

  protected final String storeName;

  /** Lazy supplier of the {@link IStoreMetadata} of the store. */
  protected final Supplier<IStoreMetadata> storeMetadata;

  @Override
  public void accept(IUpdateActionVisitor visitor) {
    visitor.visit(this);
  }

  @Override
  public boolean implies(IUpdateAction otherAction) {
    // Any implementation of the indexes interface counts, not only this class.
    if (otherAction instanceof IUpdateIndexesAction action) {
      return this.storeName.equals(action.getStoreName());
    }
    return false;
  }
}
