/*
 * Turns a store's metadata, taken from either a store format or a store description, into a
 * partitioning format that answers questions about field names, positions and types. Both
 * constructors fill the same three things: the ordered field names, the key field names, and a
 * lambda that maps a field index to its type code, and every query works from these. The fields
 * offered for partitioning are the key fields, or all dictionarized fields when the store has no
 * key.
 */
package com.ixdaro.database.datastore.private_.structure.impl;

import com.ixdaro.database.api.schema.IDataTableField;
import com.ixdaro.database.datastore.api.description.IFieldDescription;
import com.ixdaro.database.datastore.api.description.IStoreDescription;
import com.ixdaro.database.datastore.internal.IStoreFormat;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.core.internal.util.ArrayUtil;
import com.ixdaro.tech.partitioning.internal.IPartitioningFormat;

import java.util.Arrays;
import java.util.List;
import java.util.function.IntUnaryOperator;

import lombok.Getter;

/**
 * Implementation using a {@link IStoreFormat} or a {@link IStoreDescription}.
 *
 */
public class StorePartitioningFormat implements IPartitioningFormat.IStorePartitioningFormat {
  @Getter private final String storeName;
  private final List<String> fields;
  private final List<String> keyFields;
  private final IntUnaryOperator fieldTypeRetriever;

  /**
   * Creates an instance using a {@link IStoreFormat}.
   *
   * @param storeFormat the metadata of the store to create the format for
   */
  public StorePartitioningFormat(IStoreFormat storeFormat) {
    this.storeName = storeFormat.getStoreName();
    this.fields = storeFormat.getFieldNames();
    // Key fields arrive as record indices here and are turned into names, so this constructor
    // stores key fields the same way as the description-based one.
    this.keyFields =
        Arrays.stream(storeFormat.getKeyFields())
            .mapToObj(fieldIndex -> storeFormat.getRecordFormat().getFieldName(fieldIndex))
            .toList();
    // The type is looked up in the record format each time the lambda runs, not captured once.
    this.fieldTypeRetriever = fieldIndex -> storeFormat.getRecordFormat().getType(fieldIndex);
  }

  /**
   * Creates an instance using a {@link IStoreDescription}.
   *
   * @param storeDescription the metadata of the store to create the format for
   */
  public StorePartitioningFormat(IStoreDescription storeDescription) {
    this.storeName = storeDescription.getName();
    this.fields = storeDescription.getFields().stream().map(IDataTableField::getName).toList();
    this.keyFields = storeDescription.getKeyFieldNames();
    this.fieldTypeRetriever =
        fieldIndex -> {
          IFieldDescription fieldDescription =
              (IFieldDescription) storeDescription.getFields().get(fieldIndex);
          // The dictionarized flag is folded into the type code so that isDictionarizedField can
          // detect it with Types.isDictionarized.
          int dataType = fieldDescription.getType().getUndictionarizedDataType();
          return fieldDescription.isDictionarized() ? Types.dictionarize(dataType) : dataType;
        };
  }

  @Override
  public int getRecordFieldIndex(String fieldName) {
    // Returns -1 for an unknown name, and the first position if a name appears twice.
    return fields.indexOf(fieldName);
  }

  @Override
  public List<String> getAvailableFieldNames() {
    // Computed once, before filtering; the result follows the order of fields, not of keyFields.
    int[] availableFields = getAvailableFields();
    return fields.stream()
        .filter(fieldName -> ArrayUtil.contains(availableFields, getRecordFieldIndex(fieldName)))
        .toList();
  }

  @Override
  public int[] getAvailableFields() {
    // Example: with no key fields and fields a, b, c where only b is dictionarized, this returns
    // [1]; with key fields c, a it returns [2, 0].
    if (keyFields.isEmpty()) {
      return fields.stream()
          .mapToInt(this::getRecordFieldIndex)
          .filter(this::isDictionarizedField)
          .toArray();
    }
    return keyFields.stream().mapToInt(this::getRecordFieldIndex).toArray();
  }

  private boolean isDictionarizedField(final int fieldIndex) {
    return Types.isDictionarized(getFieldType(fieldIndex));
  }

  @Override
  public int getFieldType(String fieldName) {
    int fieldIndex = getRecordFieldIndex(fieldName);
    // An unknown name yields -1 without calling the type lambda with index -1.
    return fieldIndex != -1 ? getFieldType(fieldIndex) : -1;
  }

  private int getFieldType(int fieldIndex) {
    return fieldTypeRetriever.applyAsInt(fieldIndex);
  }
}
