package com.ixdaro.database.sql.internal.query.resolution;

import com.ixdaro.database.sql.internal.readers.IResponseReaderCreator;
import com.ixdaro.tech.chunks.api.types.IFieldType;

import jakarta.annotation.Nullable;

import java.util.List;

import lombok.Getter;

/**
 * A selected field of a query and the result columns it is read from.
 */
@Getter
public class SqlResolvedSelectionField {

  private final String fieldAlias;
  private final IFieldType type;
  private final List<SqlResultColumn> columns;
  @Nullable private final IResponseReaderCreator<?> customReaderCreator;

  public SqlResolvedSelectionField(
      final String fieldAlias,
      final IFieldType type,
      final List<SqlResultColumn> columns,
      @Nullable final IResponseReaderCreator<?> customReaderCreator) {
    this.fieldAlias = fieldAlias;
    this.type = type;
    this.columns = List.copyOf(columns);
    this.customReaderCreator = customReaderCreator;
  }

  /** @return the custom reader of the field, or {@code null} */
  @Nullable
  @SuppressWarnings("unchecked")
  public <T> IResponseReaderCreator<T> getCustomReaderCreator() {
    return (IResponseReaderCreator<T>) customReaderCreator;
  }
}
