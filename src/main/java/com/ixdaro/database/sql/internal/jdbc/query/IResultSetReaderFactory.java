package com.ixdaro.database.sql.internal.jdbc.query;

import com.ixdaro.database.sql.internal.jdbc.IResultSetReader;
import com.ixdaro.database.sql.internal.jdbc.reader.ASingleResultSetReader;
import com.ixdaro.database.sql.internal.readers.IResponseReaderCreator;
import com.ixdaro.tech.chunks.api.types.IFieldType;

import jakarta.annotation.Nullable;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.List;

/**
 * Creates the readers of the fields of a result set.
 */
public interface IResultSetReaderFactory {

  /** Whether the external column and the local field accept nulls. */
  enum NullitySyncState {
    /** Both accept nulls. */
    SYNC_NULL,
    /** Neither accepts nulls. */
    SYNC_NOT_NULL,
    /** Only the local field accepts nulls. */
    DESYNC_NULL_LOCAL,
    /** Only the external column accepts nulls (same as {@link #DESYNC_NULL_EXTERNAL}). */
    DESYNC_NULL_REMOTE,
    /** Only the external column accepts nulls. */
    DESYNC_NULL_EXTERNAL
  }

  /**
   * @param metaData the metadata of the result set
   * @param columnIndexes the (0-based) columns of the field
   * @param type the local type of the field
   * @param customReaderCreator the custom reader of the field, or {@code null}
   * @return the reader of the field
   */
  IResultSetReader createReader(
      ResultSetMetaData metaData,
      List<Integer> columnIndexes,
      IFieldType type,
      @Nullable IResponseReaderCreator<List<Integer>> customReaderCreator);

  /** @return a reader giving null for a null value */
  static IResultSetReader wrapAsNullable(final IFieldType type, final ASingleResultSetReader reader) {
    return reader;
  }

  /** @return a reader giving the default value of the type for a null value */
  static IResultSetReader wrapToConvertNullToDefault(
      final IFieldType type, final ASingleResultSetReader reader) {
    return (ResultSet resultSet) -> {
      final Object value = reader.read(resultSet);
      return value == null ? type.getDefaultValue() : value;
    };
  }
}
