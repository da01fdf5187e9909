/*
 * Describes a store update that rewrites field data. It carries the store, lazy metadata and
 * allocation settings, a predicate over field positions, and a list of per-field transformers.
 * Three factories cover a field added or removed (no transformers), a dictionary swap and a type
 * change (one transformer each). Two actions on the same store merge through combine: transformers
 * for the same field are folded into one, and the other state is taken from the receiving action.
 */
package com.ixdaro.database.datastore.private_.structure.action.impl;

import com.ixdaro.database.datastore.internal.IStoreMetadata;
import com.ixdaro.database.datastore.private_.structure.IUpdateActionVisitor;
import com.ixdaro.database.datastore.private_.structure.action.IFieldTransformer;
import com.ixdaro.database.datastore.private_.structure.action.IUpdateAction;
import com.ixdaro.database.datastore.private_.structure.action.IUpdateFieldsAction;
import com.ixdaro.database.datastore.private_.structure.graph.FieldKey;
import com.ixdaro.tech.chunks.api.IAllocationSettings;
import com.ixdaro.tech.core.api.cell.ICellFunction;
import com.ixdaro.tech.dictionaries.api.IDictionary;
import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;

import java.util.List;
import java.util.function.IntPredicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;

/** Implementation of {@link IUpdateFieldsAction}. */
@Getter
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class UpdateFieldsAction implements IUpdateFieldsAction {

  private final String storeName;
  private final Supplier<IStoreMetadata> storeMetadata;
  /**
   * Lazily resolved allocation settings, one array entry per setting, passed on unchanged by the
   * factories and combine.
   */
  private final Supplier<IAllocationSettings[]> allocationSettings;
  /**
   * Tested against int field positions; the action only stores it and passes it along.
   */
  private final IntPredicate initializedFieldPredicate;
  private final List<IFieldTransformer> fieldTransformers;

  // Static factory methods

  /** Creates a {@link UpdateFieldsAction} that impacts a store because a field was added/removed. */
  public static UpdateFieldsAction addOrRemoveField(
      String storeName,
      Supplier<IStoreMetadata> storeMetadata,
      Supplier<IAllocationSettings[]> allocationSettingsSupplier,
      IntPredicate initializedFieldPredicate) {
    // With an empty list, the action carries no field transformation and reports no transformed
    // field names.
    return new UpdateFieldsAction(
        storeName,
        storeMetadata,
        allocationSettingsSupplier,
        initializedFieldPredicate,
        List.of());
  }

  /** Creates a {@link UpdateFieldsAction} that updates the dictionary of a field. */
  public static UpdateFieldsAction updateField(
      FieldKey fieldKey,
      Supplier<IStoreMetadata> storeMetadata,
      Supplier<IAllocationSettings[]> allocationSettingsSupplier,
      IntPredicate initializedFieldPredicate,
      IDictionary<?> previousDictionary,
      Supplier<IWritableDictionary<Object>> newDictionarySupplier) {
    // The store name is taken from the field key, and the single transformer is built from the
    // previous dictionary and the next-dictionary supplier.
    return new UpdateFieldsAction(
        fieldKey.getStore(),
        storeMetadata,
        allocationSettingsSupplier,
        initializedFieldPredicate,
        List.of(
            FieldTransformer.withDictionary(
                fieldKey, storeMetadata, previousDictionary, newDictionarySupplier)));
  }

  /** Creates a {@link UpdateFieldsAction} that changes the type of a field. */
  public static UpdateFieldsAction changeType(
      FieldKey fieldKey,
      Supplier<IStoreMetadata> storeMetadata,
      Supplier<IAllocationSettings[]> allocationSettingsSupplier,
      IntPredicate initializedFieldPredicate,
      ICellFunction transformation) {
    // The single transformer applies the given cell function to the field's values.
    return new UpdateFieldsAction(
        fieldKey.getStore(),
        storeMetadata,
        allocationSettingsSupplier,
        initializedFieldPredicate,
        List.of(FieldTransformer.withTransformation(fieldKey, storeMetadata, transformation)));
  }

  @Override
  public void accept(IUpdateActionVisitor visitor) {
    visitor.visit(this);
  }

  @Override
  public boolean implies(IUpdateAction otherAction) {
    // A field update never implies another action
    return false;
  }

  @Override
  public IUpdateFieldsAction combine(IUpdateFieldsAction otherAction)
      throws IllegalArgumentException {
    // Cannot combine two actions of different types, or impacting different stores
    if (otherAction instanceof UpdateFieldsAction action) {
      if (!this.storeName.equals(action.storeName)) {
        throw new IllegalArgumentException(
            "Cannot combine two actions that do not impact the same store: "
                + this.storeName
                + " and "
                + action.storeName
                + ".");
      }
      // The merged action keeps this action's metadata supplier, allocation settings and
      // predicate; only the transformers of the other action are carried over.
      return new UpdateFieldsAction(
          this.storeName,
          this.storeMetadata,
          this.allocationSettings,
          this.initializedFieldPredicate,
          combineFieldTransformers(action));
    }
    // Only another UpdateFieldsAction can be merged, even if otherAction implements the same
    // interface.
    throw new IllegalArgumentException(
        "Cannot combine "
            + this.getClass().getSimpleName()
            + " with "
            + otherAction.getClass().getSimpleName()
            + ".");
  }

  /**
   * Builds one transformer per distinct field name, in first-seen order. For example, if this
   * action transforms a and b and the other transforms b and c, the result holds a, then b's two
   * transformers combined in that order, then c. Each name is expected to match at least one
   * transformer; otherwise orElseThrow raises NoSuchElementException.
   */
  private List<IFieldTransformer> combineFieldTransformers(UpdateFieldsAction action) {
    return Stream.concat(
            this.getTransformedFieldNames().stream(), action.getTransformedFieldNames().stream())
        .distinct()
        .map(
            fieldName ->
                Stream.concat(this.fieldTransformers.stream(), action.fieldTransformers.stream())
                    .filter(transformer -> transformer.getFieldName().equals(fieldName))
                    .reduce(IFieldTransformer::combine)
                    .orElseThrow())
        .collect(Collectors.toList());
  }

  @Override
  public String toString() {
    // Lists the store, the transformer count and the transformers themselves, which calls each
    // transformer's toString.
    return this.getClass().getSimpleName()
        + "{storeName="
        + this.storeName
        + ", fieldTransformers("
        + fieldTransformers.size()
        + "): "
        + fieldTransformers
        + "}";
  }
}
