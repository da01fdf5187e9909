/*
 * Defines how a database behind a standard JDBC driver is queried and read. It uses the dialect
 * given at construction and a default type matcher with "ARRAY" as the array type name. It binds
 * values unchanged, adds no custom readers, uses the default parsing tasks, and looks up primary
 * keys by plain names. toResponseReaderCreator turns a custom reader description into a creator.
 * Given a field's 0-based column indexes, that creator reads the first one from each result row
 * and passes non-null values to the description's function.
 */
package com.ixdaro.database.sql.internal.jdbc.query;

import com.ixdaro.database.sql.api.ICustomJdbcTypeMatcher;
import com.ixdaro.database.sql.internal.agg.function.ISqlAggregationFunction;
import com.ixdaro.database.sql.internal.jdbc.BaseResultSetReaderFactory;
import com.ixdaro.database.sql.internal.jdbc.IResultSetReader;
import com.ixdaro.database.sql.internal.query.ASqlFlavor;
import com.ixdaro.database.sql.internal.query.ISqlDialect;
import com.ixdaro.database.sql.internal.readers.IResponseReaderCreator;
import com.ixdaro.database.sql.internal.reagg.ISqlReAggregationFunction;
import com.ixdaro.database.sql.internal.schema.descriptions.InternalCustomReaderDescription;
import com.ixdaro.tech.core.api.util.Pair;

import jakarta.annotation.Nullable;

import java.sql.JDBCType;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/**
 * Flavor of a database reached through a standard JDBC driver.
 */
public class GenericJdbcFlavor extends ASqlFlavor implements IJdbcFlavor {

  /** Name of the type of the columns holding JSON arrays. */
  public static final String DEFAULT_ARRAY_TYPE_NAME = "ARRAY";

  private final ISqlDialect sqlDialect;
  private final ICustomJdbcTypeMatcher customJdbcTypeMatcher;

  public GenericJdbcFlavor(
      final Map<String, ISqlAggregationFunction> aggregationFunctionMap,
      final Map<String, ISqlReAggregationFunction> reAggregationFunctionMap,
      final ISqlDialect sqlDialect,
      final ICustomJdbcTypeMatcher customJdbcTypeMatcher) {
    super(aggregationFunctionMap, reAggregationFunctionMap);
    this.sqlDialect = sqlDialect;
    this.customJdbcTypeMatcher = customJdbcTypeMatcher;
  }

  @Override
  public ISqlDialect sqlDialect() {
    return sqlDialect;
  }

  @Override
  public IJdbcTypeMatcher jdbcTypeMatcher() {
    // Builds a new matcher on each call, always around the custom matcher given at construction.
    return new GenericJdbcTypeMatcher(DEFAULT_ARRAY_TYPE_NAME, customJdbcTypeMatcher);
  }

  @Override
  public JdbcObject transformJavaObjectToJdbc(final Object javaObject) {
    // No conversion takes place: a value such as a LocalDate is bound as that same object.
    return new JdbcObject(javaObject, null);
  }

  @Override
  public Map<Pair<JDBCType, Class<?>>, BaseResultSetReaderFactory> customReaderMapping() {
    // An empty map leaves the default reader in place for every pair of JDBC type and class.
    return Map.of();
  }

  @Override
  public IJdbcParsingTaskFactory parsingTaskFactory(
      final IResultSetReaderFactory resultSetReaderFactory) {
    return new JdbcParsingTaskFactory(resultSetReaderFactory);
  }

  @Override
  public boolean usePatternToDiscoverKeyFields() {
    // With false, JdbcDiscoverer passes the unescaped schema and table names to getPrimaryKeys.
    return false;
  }

  @Override
  @Nullable
  public IResponseReaderCreator<List<Integer>> toResponseReaderCreator(
      @Nullable final InternalCustomReaderDescription<?> customReaderDescription,
      @Nullable final Object defaultValue,
      @Nullable final String fieldName) {
    // Without a custom reader description, no creator is returned.
    if (customReaderDescription == null) {
      return null;
    }
    return indices -> {
      // Only the first index is used. Adding 1 turns the 0-based index into JDBC's 1-based column,
      // so index 0 reads column 1.
      final int jdbcIndex = indices.get(0) + 1;
      return (IResultSetReader)
          (ResultSet resultSet) -> {
            try {
              // The primitive getters return 0 for SQL NULL, so wasNull is checked after each read
              // to tell NULL from a real 0. On NULL, the default value is returned and the reader
              // function is not called. OBJECT compares the result of getObject with null
              // directly.
              return switch (customReaderDescription.getReaderInputType()) {
                case INTEGER -> {
                  final int value = resultSet.getInt(jdbcIndex);
                  yield resultSet.wasNull()
                      ? defaultValue
                      : customReaderDescription.getIntReader().apply(value);
                }
                case LONG -> {
                  final long value = resultSet.getLong(jdbcIndex);
                  yield resultSet.wasNull()
                      ? defaultValue
                      : customReaderDescription.getLongReader().apply(value);
                }
                case DOUBLE -> {
                  final double value = resultSet.getDouble(jdbcIndex);
                  yield resultSet.wasNull()
                      ? defaultValue
                      : customReaderDescription.getDoubleReader().apply(value);
                }
                case OBJECT -> {
                  final Object value = resultSet.getObject(jdbcIndex);
                  yield value == null
                      ? defaultValue
                      : customReaderDescription.getObjectFunction().apply(value);
                }
              };
            } catch (final SQLException e) {
              // The wrapped error carries the result set and the column index. Since the lambda
              // cannot throw SQLException, the returned exception is unchecked.
              throw IResultSetReader.wrapError(e, resultSet, jdbcIndex);
            }
          };
    };
  }
}
