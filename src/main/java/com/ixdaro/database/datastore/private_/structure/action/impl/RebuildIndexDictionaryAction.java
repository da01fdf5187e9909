/*
 * Describes a structure update that rebuilds the dictionaries of one index. It gives the index
 * type, a fresh writable dictionary for each partition, and for each indexed field an operator
 * that maps a position in the field's previous dictionary to its position in the next one. The
 * index type, metadata, dictionary factory and each field's next dictionary and transformation
 * come from suppliers and are resolved only when asked for. The per-field data comes from the
 * DictionaryChange map, keyed by field name.
 */
package com.ixdaro.database.datastore.private_.structure.action.impl;

import com.ixdaro.database.datastore.internal.IStoreMetadata;
import com.ixdaro.database.datastore.internal.structure.IInternalDatastoreStructure;
import com.ixdaro.database.datastore.private_.index.IPartitionDictionaryFactory;
import com.ixdaro.database.datastore.private_.structure.IUpdateActionVisitor;
import com.ixdaro.database.datastore.private_.structure.action.IRebuildIndexDictionaryAction;
import com.ixdaro.database.datastore.private_.structure.action.ISetIndexDictionariesConcurrentAction;
import com.ixdaro.database.datastore.private_.structure.action.IUpdateAction;
import com.ixdaro.database.datastore.private_.structure.action.IUpdateIndexAction;
import com.ixdaro.database.datastore.private_.structure.graph.IndexKey;
import com.ixdaro.tech.core.api.cell.ICellFunction;
import com.ixdaro.tech.core.internal.cell.impl.MultiTypeCell;
import com.ixdaro.tech.dictionaries.api.IDictionary;
import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;

import java.util.Map;
import java.util.Optional;
import java.util.function.IntUnaryOperator;
import java.util.function.Supplier;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/** Implementation of {@link IRebuildIndexDictionaryAction}. */
@AllArgsConstructor
public class RebuildIndexDictionaryAction implements IRebuildIndexDictionaryAction {

  /**
   * Identifies the store and the indexed fields; it drives both implies and toString.
   */
  @Getter
  protected final IndexKey indexKey;
  /** Lazy supplier of the algorithm used in the index. */
  protected final Supplier<IInternalDatastoreStructure.IndexType> indexTypeSupplier;

  /** Lazy supplier of the {@link IStoreMetadata} of the store. */
  @Getter
  protected final Supplier<IStoreMetadata> storeMetadata;

  /** Lazy dictionary supplier. */
  protected final Supplier<IPartitionDictionaryFactory> dictionarySupplier;
  /** Map of {@link DictionaryChange} associated to the fields of the index. */
  protected final Map<String, DictionaryChange> changes;

  @Override
  public IInternalDatastoreStructure.IndexType getIndexType() {
    return this.indexTypeSupplier.get();
  }

  @Override
  public IWritableDictionary<?> getNewDictionary(int partition) {
    // Each call resolves the factory supplier again and creates a new dictionary for the given
    // partition.
    return this.dictionarySupplier.get().create(partition);
  }

  @Override
  public IntUnaryOperator createFieldTransformer(String fieldName) {
    // The field must have an entry in changes, and that entry must carry a previous dictionary, or
    // the next check throws.
    final DictionaryChange dictionaryChange = this.changes.get(fieldName);
    final IDictionary<?> previousDic = dictionaryChange.getPreviousDictionary();
    if (null == previousDic) {
      throw new IllegalStateException(
          String.format(
              "Cannot find previous dictionary of field %s from store %s",
              fieldName, getStoreName()));
    }
    // Calling the supplier here may create the next dictionary, so this step runs even when no
    // remapping turns out to be needed.
    IWritableDictionary<Object> newDictionary = dictionaryChange.getNextDictionarySupplier().get();
    // When the next dictionary is the same instance as the previous one, positions are unchanged
    // and no cell work is done.
    if (previousDic == newDictionary) {
      return IntUnaryOperator.identity();
    }
    // Once the dictionaries differ, a transformation is required, so an empty Optional raises
    // IllegalStateException.
    final ICellFunction fieldTransformation =
        dictionaryChange
            .getFieldTransformationSupplier()
            .get()
            .orElseThrow(() -> new IllegalStateException("No field transformation for underlying field"));

    // Both cells are created once and reused by every call of the returned operator, so each call
    // overwrites their contents.
    final MultiTypeCell reader = MultiTypeCell.empty();
    final MultiTypeCell writer = MultiTypeCell.empty();

      // For an input of 5, the operator writes 5 into reader, applies the transformation into
      // writer and returns the int read back from writer.
      return value -> {
        reader.writeInt(value);
        fieldTransformation.transform(reader, writer);
        return writer.readInt();
      };
  }

  @Override
  public void accept(IUpdateActionVisitor visitor) {
    visitor.visit(this);
  }

  @Override
  public boolean implies(IUpdateAction otherAction) {
    // This action covers another rebuild or concurrent dictionary setting only when both target an
    // equal index key. Any other action type gives false.
    if (otherAction instanceof IRebuildIndexDictionaryAction
        || otherAction instanceof ISetIndexDictionariesConcurrentAction) {
      IUpdateIndexAction action = (IUpdateIndexAction) otherAction;
      return indexKey.equals(action.getIndexKey());
    }
    return false;
  }

  @Override
  public String toString() {
    final StringBuilder b = new StringBuilder();
    b.append("RebuildIndexDictionaryAction [");
    b.append("storeName=");
    b.append(this.indexKey.getStore());
    b.append(", fields=");
    b.append(this.indexKey.getFields());
    b.append("]");
    return b.toString();
  }

  /**
   * Pairs one field's previous dictionary with lazy suppliers of its next dictionary and of an
   * optional transformation. Printing shows only the field and the previous dictionary, so
   * toString never calls the suppliers.
   */
  @Getter
  @AllArgsConstructor
  @ToString(of = {"field", "previousDictionary"})
  public static class DictionaryChange {
    private final String field;
    private final IDictionary<?> previousDictionary;
    private final Supplier<IWritableDictionary<Object>> nextDictionarySupplier;
    private final Supplier<Optional<ICellFunction>> fieldTransformationSupplier;
  }
}
