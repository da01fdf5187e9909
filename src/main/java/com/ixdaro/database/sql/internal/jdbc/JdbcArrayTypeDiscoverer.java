/*
 * Guesses the element type of an array column from a single non-null value. Both public methods
 * run the same one-row query through readFirstValue and differ only in how they read that value.
 * The native variant maps the JDBC base type of an Array, and the JSON variant parses the column
 * text and looks at its first element. An empty table, an all-null column, or a value it cannot
 * classify gives null, and only SQL failures throw.
 */
package com.ixdaro.database.sql.internal.jdbc;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixdaro.database.sql.api.schema.SqlTableId;
import com.ixdaro.database.sql.internal.jdbc.connection.IJdbcConfiguration;
import com.ixdaro.database.sql.internal.query.ISqlDialect;
import com.ixdaro.tech.chunks.api.types.IFieldType;
import com.ixdaro.tech.chunks.api.types.StandardTypes;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import jakarta.annotation.Nullable;

import java.sql.Array;
import java.sql.Connection;
import java.sql.JDBCType;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Finds the element type of an array column by reading one non-null value of it.
 */
public final class JdbcArrayTypeDiscoverer {

  /**
   * Shared by every call. Jackson's ObjectMapper can be used from several threads once it is
   * configured, and this one is never reconfigured.
   */
  private static final ObjectMapper MAPPER = new ObjectMapper();

  private JdbcArrayTypeDiscoverer() {}

  /** @return the type of the native array column, or {@code null} if it cannot be told */
  @Nullable
  public static IFieldType matchNativeArrayType(
      final IJdbcConfiguration config, final SqlTableId tableId, final String columnName) {
    return readFirstValue(
        config,
        tableId,
        columnName,
        resultSet -> {
          // Index 1 because the query selects only this column. JDBCType.valueOf throws
          // IllegalArgumentException for a type code it does not know, and that exception is not
          // caught here.
          final Array array = resultSet.getArray(1);
          return fromJdbcType(JDBCType.valueOf(array.getBaseType()));
        });
  }

  /** @return the type of the column holding JSON arrays, or {@code null} if it cannot be told */
  @Nullable
  public static IFieldType matchJsonArrayType(
      final IJdbcConfiguration config, final SqlTableId tableId, final String columnName) {
    return readFirstValue(
        config,
        tableId,
        columnName,
        resultSet -> {
          try {
            // Only the first element decides the type of the whole column. For "[1, 2.5]", 1 is an
            // int, so the result is INT_ARRAY.
            final JsonNode node = MAPPER.readTree(resultSet.getString(1));
            // Yields null for text that parses to something other than an array, and for "[]".
            // With LIMIT 1, later rows holding filled arrays are never seen.
            if (!node.isArray() || node.isEmpty()) {
              return null;
            }
            final JsonNode first = node.get(0);
            // The order of these tests matters. 3000000000 does not fit an int, so it fails isInt
            // and gives LONG_ARRAY. 1.5 only passes isNumber and gives DOUBLE_ARRAY.
            if (first.isInt()) {
              return StandardTypes.INT_ARRAY;
            } else if (first.isIntegralNumber()) {
              return StandardTypes.LONG_ARRAY;
            } else if (first.isNumber()) {
              return StandardTypes.DOUBLE_ARRAY;
            } else if (first.isBoolean()) {
              return StandardTypes.BOOLEAN_ARRAY;
            } else if (first.isTextual()) {
              return StandardTypes.STRING_ARRAY;
            }
            // Objects, nulls and nested arrays as the first element give no type.
            return null;
          } catch (final com.fasterxml.jackson.core.JsonProcessingException e) {
            // Text that is not valid JSON gives null instead of an error. A SQLException from
            // getString is not caught here and ends up in readFirstValue.
            return null;
          }
        });
  }

  @Nullable
  private static IFieldType fromJdbcType(final JDBCType type) {
    // REAL and FLOAT both become FLOAT_ARRAY, while NUMERIC and DECIMAL become DOUBLE_ARRAY. Other
    // base types, for example DATE, give null.
    return switch (type) {
      case TINYINT, SMALLINT, INTEGER -> StandardTypes.INT_ARRAY;
      case BIGINT -> StandardTypes.LONG_ARRAY;
      case REAL, FLOAT -> StandardTypes.FLOAT_ARRAY;
      case DOUBLE, NUMERIC, DECIMAL -> StandardTypes.DOUBLE_ARRAY;
      case BIT, BOOLEAN -> StandardTypes.BOOLEAN_ARRAY;
      case CHAR, VARCHAR, NCHAR, NVARCHAR, LONGVARCHAR, LONGNVARCHAR -> StandardTypes.STRING_ARRAY;
      default -> null;
    };
  }

  /**
   * Its own interface so that the readers can throw SQLException, which the java.util.function
   * types do not allow.
   */
  private interface ValueReader {
    IFieldType read(ResultSet resultSet) throws SQLException;
  }

  @Nullable
  private static IFieldType readFirstValue(
      final IJdbcConfiguration config,
      final SqlTableId tableId,
      final String columnName,
      final ValueReader reader) {
    final ISqlDialect dialect = config.getDialect();
    final String column = dialect.quoteIdentifier(columnName);
    // Builds SELECT <col> FROM <table> WHERE <col> IS NOT NULL LIMIT 1. The column and table names
    // come from the dialect, and the row limit is always written as a literal LIMIT clause.
    final String sql =
        "SELECT "
            + column
            + " FROM "
            + dialect.fullyQualifiedTableName(tableId)
            + " WHERE "
            + column
            + " IS NOT NULL LIMIT 1";
    // Try-with-resources closes the result set, the statement and the connection in that order,
    // even when the reader throws.
    try (Connection connection = config.openConnection();
        Statement statement = connection.createStatement();
        ResultSet resultSet = statement.executeQuery(sql)) {
      // Without a first row (an empty table or only nulls) no type can be told.
      return resultSet.next() ? reader.read(resultSet) : null;
    } catch (final SQLException e) {
      // Each SQLException, whether from connecting, running the query or reading the value, is
      // rethrown with the column name.
      throw new IxdaRoRuntimeException("Failed to read a value of column " + columnName, e);
    }
  }
}
