package com.ixdaro.database.datastore.private_.structure.impl;

import com.ixdaro.database.datastore.internal.IStoreMetadata;
import com.ixdaro.database.datastore.internal.reference.IReferenceMetadata;
import com.ixdaro.database.datastore.private_.index.IPartitionDictionaryFactory;
import com.ixdaro.database.datastore.private_.structure.IUpdateActionVisitor;
import com.ixdaro.database.datastore.private_.structure.action.ISetIndexDictionariesConcurrentAction;
import com.ixdaro.database.datastore.private_.structure.action.IUpdateAction;
import com.ixdaro.database.datastore.private_.structure.graph.IndexKey;

import java.util.function.Supplier;

import lombok.Getter;
import lombok.ToString;

/**
 * Implementation of {@link ISetIndexDictionariesConcurrentAction}.
 *
 */
@Getter
@ToString(onlyExplicitlyIncluded = true)
public class SetIndexDictionariesConcurrentAction implements ISetIndexDictionariesConcurrentAction {

  /** The key of the index to set the used dictionaries. */
  @ToString.Include
  protected final IndexKey indexKey;

  /** Store metadata supplier. */
  protected final Supplier<IStoreMetadata> storeMetadata;

  /** Reference metadata supplier. */
  protected final Supplier<IReferenceMetadata> referenceMetadata;

  /** Dictionary factory supplier. */
  protected final Supplier<IPartitionDictionaryFactory> dictionaryFactory;

  /**
   * Constructor.
   *
   * @param indexKey The key of the index to set the used dictionaries.
   * @param storeMetadata The metadata of the datastore.
   * @param referenceMetadata The reference metadata of the datastore.
   * @param dictionaryFactory The dictionary factory of the datastore.
   */
  public SetIndexDictionariesConcurrentAction(
      IndexKey indexKey,
      Supplier<IStoreMetadata> storeMetadata,
      Supplier<IReferenceMetadata> referenceMetadata,
      Supplier<IPartitionDictionaryFactory> dictionaryFactory) {
    this.indexKey = indexKey;
    this.storeMetadata = storeMetadata;
    this.referenceMetadata = referenceMetadata;
    this.dictionaryFactory = dictionaryFactory;
  }

  @Override
  public void accept(IUpdateActionVisitor visitor) {
    // Double dispatch: the visitor's overload for this action type handles it.
    visitor.visit(this);
  }

  @Override
  public boolean implies(IUpdateAction otherAction) {
    // Only the index key is compared, so any other dictionary-setting action on the same index is
    // implied even when its suppliers differ.
    if (otherAction instanceof ISetIndexDictionariesConcurrentAction action) {
      return indexKey.equals(action.getIndexKey());
    } else {
      // Any other kind of action, and null, is never implied.
      return false;
    }
  }
}
