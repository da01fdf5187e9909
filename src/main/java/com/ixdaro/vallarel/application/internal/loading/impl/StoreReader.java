package com.ixdaro.vallarel.application.internal.loading.impl;

import com.ixdaro.database.api.types.ILiteralType;
import com.ixdaro.database.datastore.api.description.IFieldDescription;
import com.ixdaro.database.datastore.api.description.IStoreDescription;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.vallarel.application.api.loading.Type;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/** Reads the fields of an existing store as loading {@link Type}s. */
public final class StoreReader {

  private final Map<String, Type> fieldTypes = new LinkedHashMap<>();

  /**
   * @param store the description of the store
   */
  public StoreReader(final IStoreDescription store) {
    for (final IFieldDescription field : store.getFields()) {
      this.fieldTypes.put(field.getName(), toType(field));
    }
  }

  /**
   * @return the names of the fields of the store, in order
   */
  public Collection<String> getFields() {
    return this.fieldTypes.keySet();
  }

  /**
   * @param fieldName a field of the store
   * @return its type
   */
  public Type getFieldType(final String fieldName) {
    final Type type = this.fieldTypes.get(fieldName);
    if (type == null) {
      throw new IxdaRoRuntimeException("The store has no field " + fieldName);
    }
    return type;
  }

  @SuppressWarnings("removal")
  private static Type toType(final IFieldDescription field) {
    // The literal type names of the datastore (LiteralTypePlugin) tell the arrays apart, which
    // the content class of an array field (a vector) does not.
    return switch (field.getDataType()) {
      case "boolean" -> field.getType().isNullable() ? Type.NULLABLE_BOOLEAN : Type.BOOLEAN;
      case "int" -> Type.NULLABLE_INTEGER;
      case "long" -> Type.NULLABLE_LONG;
      case "float" -> Type.NULLABLE_FLOAT;
      case "double" -> Type.NULLABLE_DOUBLE;
      case "string" -> Type.STRING;
      case ILiteralType.LOCAL_DATE -> Type.LOCAL_DATE;
      case ILiteralType.LOCAL_DATE_TIME -> Type.LOCAL_DATE_TIME;
      case "int[]" -> Type.INTEGER_ARRAY;
      case "long[]" -> Type.LONG_ARRAY;
      case "float[]" -> Type.FLOAT_ARRAY;
      case "double[]" -> Type.DOUBLE_ARRAY;
      default -> Type.OBJECT;
    };
  }
}
