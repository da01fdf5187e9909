package com.ixdaro.vallarel.application.internal.loading.impl;

import com.ixdaro.database.datastore.api.description.IFieldDescription;
import com.ixdaro.database.datastore.api.description.IStoreDescription;
import com.ixdaro.tech.chunks.api.types.IFieldType;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.vallarel.application.api.loading.Type;
import java.time.LocalDate;
import java.time.LocalDateTime;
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
      this.fieldTypes.put(field.getName(), toType(field.getType()));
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

  private static Type toType(final IFieldType type) {
    return switch (type.getContentType()) {
      case BOOLEAN -> type.isNullable() ? Type.NULLABLE_BOOLEAN : Type.BOOLEAN;
      case INTEGER -> Type.NULLABLE_INTEGER;
      case LONG -> Type.NULLABLE_LONG;
      case FLOAT -> Type.NULLABLE_FLOAT;
      case DOUBLE -> Type.NULLABLE_DOUBLE;
      case STRING -> Type.STRING;
      case INTEGER_ARRAY -> Type.INTEGER_ARRAY;
      case LONG_ARRAY -> Type.LONG_ARRAY;
      case FLOAT_ARRAY -> Type.FLOAT_ARRAY;
      case DOUBLE_ARRAY -> Type.DOUBLE_ARRAY;
      default -> {
        final Class<?> dataClass = type.getDataClass();
        if (LocalDate.class.equals(dataClass)) {
          yield Type.LOCAL_DATE;
        } else if (LocalDateTime.class.equals(dataClass)) {
          yield Type.LOCAL_DATE_TIME;
        }
        yield Type.OBJECT;
      }
    };
  }
}
