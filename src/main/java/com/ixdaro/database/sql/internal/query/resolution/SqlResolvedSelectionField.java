package com.ixdaro.database.sql.internal.query.resolution;

import com.ixdaro.database.internal.query.resolution.IResolvedSelectionField;
import com.ixdaro.database.sql.internal.readers.IResponseReaderCreator;
import com.ixdaro.tech.chunks.api.types.IFieldType;
import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;

import jakarta.annotation.Nullable;

import java.util.List;

import lombok.Getter;

/**
 * A selected field of a query and the result columns it is read from.
 */
@Getter
public class SqlResolvedSelectionField implements IResolvedSelectionField {

  private final String fieldAlias;
  private final IFieldType type;
  private final List<SqlResultColumn> columns;
  @Nullable private final IResponseReaderCreator<?> customReaderCreator;

  /** The dictionary of the values of the field, when they are dictionarized. */
  @Nullable private final IWritableDictionary<Object> dictionary;

  public SqlResolvedSelectionField(
      final String fieldAlias,
      final IFieldType type,
      final List<SqlResultColumn> columns,
      @Nullable final IResponseReaderCreator<?> customReaderCreator,
      @Nullable final IWritableDictionary<Object> dictionary) {
    this.fieldAlias = fieldAlias;
    this.type = type;
    this.columns = List.copyOf(columns);
    this.customReaderCreator = customReaderCreator;
    this.dictionary = dictionary;
  }

  /** @return the result columns of the field */
  public List<SqlResultColumn> getSqlColumns() {
    return columns;
  }

  /** @return the custom reader of the field, or {@code null} */
  @Nullable
  @SuppressWarnings("unchecked")
  public <T> IResponseReaderCreator<T> getCustomReaderCreator() {
    return (IResponseReaderCreator<T>) customReaderCreator;
  }
}
