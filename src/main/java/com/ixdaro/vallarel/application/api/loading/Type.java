package com.ixdaro.vallarel.application.api.loading;

import com.ixdaro.tech.chunks.api.types.ContentType;
import com.ixdaro.tech.chunks.api.types.Types;

/** The type of a field of a loaded table. */
public enum Type {
  /** A boolean, never null. */
  BOOLEAN(ContentType.BOOLEAN, Types.TYPE_BOOLEAN),
  /** A boolean or null. */
  NULLABLE_BOOLEAN(ContentType.BOOLEAN, Types.TYPE_BOOLEAN_NULLABLE),
  /** An int or null. */
  NULLABLE_INTEGER(ContentType.INTEGER, Types.TYPE_INT_NULLABLE),
  /** A long or null. */
  NULLABLE_LONG(ContentType.LONG, Types.TYPE_LONG_NULLABLE),
  /** A float or null. */
  NULLABLE_FLOAT(ContentType.FLOAT, Types.TYPE_FLOAT_NULLABLE),
  /** A double or null. */
  NULLABLE_DOUBLE(ContentType.DOUBLE, Types.TYPE_DOUBLE_NULLABLE),
  /** A {@link java.time.LocalDate}. */
  LOCAL_DATE(ContentType.OBJECT, Types.TYPE_OBJECT),
  /** A {@link java.time.LocalDateTime}. */
  LOCAL_DATE_TIME(ContentType.OBJECT, Types.TYPE_OBJECT),
  /** A string. */
  STRING(ContentType.STRING, Types.TYPE_STRING),
  /** Any object. */
  OBJECT(ContentType.OBJECT, Types.TYPE_OBJECT),
  /** An array of ints. */
  INTEGER_ARRAY(ContentType.INTEGER_ARRAY, Types.TYPE_INT_ARRAY),
  /** An array of longs. */
  LONG_ARRAY(ContentType.LONG_ARRAY, Types.TYPE_LONG_ARRAY),
  /** An array of floats. */
  FLOAT_ARRAY(ContentType.FLOAT_ARRAY, Types.TYPE_FLOAT_ARRAY),
  /** An array of doubles. */
  DOUBLE_ARRAY(ContentType.DOUBLE_ARRAY, Types.TYPE_DOUBLE_ARRAY);

  private final ContentType contentType;
  private final int undictionarizedDataType;

  Type(final ContentType contentType, final int undictionarizedDataType) {
    this.contentType = contentType;
    this.undictionarizedDataType = undictionarizedDataType;
  }

  /**
   * @return the content type of the values
   */
  public ContentType getContentType() {
    return this.contentType;
  }

  /**
   * @return whether the values are arrays
   */
  public boolean isArray() {
    return this.contentType.isArray();
  }

  /**
   * @return the type as the integer of {@link Types}
   */
  public int getUndictionarizedDataType() {
    return this.undictionarizedDataType;
  }
}
