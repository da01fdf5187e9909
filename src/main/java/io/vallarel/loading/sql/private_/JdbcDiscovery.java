/*
 * Infers a schema and a list of per-column value converters from the result metadata of a JDBC
 * query. discover opens a connection, binds the parameters, reads the metadata and, for each
 * column, maps the driver's type to a Type through getFieldDescription and convertType; array
 * columns go to tryInferArrayType, which works from the type name. When a StoreReader is given,
 * the store's field types replace the discovered ones in the schema and also decide which array
 * and numeric calculators registerColumnCalculators adds. Date and timestamp calculators are
 * chosen from the JDBC type alone. The schema and calculators are returned together as a
 * SqlParsingInfo.
 */
package io.vallarel.loading.sql.private_;

import com.ixdaro.source.common.api.IColumnCalculator;
import com.ixdaro.source.jdbc.api.IConnectionSupplier;
import com.ixdaro.source.jdbc.api.calculator.LocalDateJdbcColumnCalculator;
import com.ixdaro.source.jdbc.api.calculator.LocalDateTimeJdbcColumnCalculator;
import com.ixdaro.source.jdbc.api.calculator.VectorColumnCalculatorFactory;
import com.ixdaro.source.jdbc.api.impl.ResultSetRow;
import com.ixdaro.source.jdbc.internal.calculator.NumberJdbcColumnCalculator;
import com.ixdaro.tech.chunks.api.types.ContentType;
import com.ixdaro.tech.chunks.api.types.IFieldType;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.util.IPair;
import com.ixdaro.tech.core.api.util.Pair;
import com.ixdaro.tech.jdbc.internal.types.ExternalFieldDescriptor;
import com.ixdaro.tech.jdbc.internal.types.TypeMatcher;

import com.ixdaro.vallarel.application.api.loading.Type;
import com.ixdaro.vallarel.application.internal.loading.impl.StoreReader;
import com.ixdaro.vallarel.application.private_.impl.SchemaBuilder;

import jakarta.annotation.Nullable;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.JDBCType;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

/** Tool to infer the Vallarel type of a JDBC store and its calculated columns. */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class JdbcDiscovery {

  private static final Logger LOG = Logger.getLogger(JdbcDiscovery.class.getName());

  /**
   * Keyed by Class.getName, so primitive keys are bare names such as "int" and boxed keys are
   * fully qualified such as "java.lang.Integer". Primitive boolean is the only key mapped to a
   * non-nullable type, and BigDecimal is widened to a nullable double.
   */
  public static final Map<String, Type> INFERRED_TYPES = createInferredTypesMap();

  /**
   * Used when the element type of an array column cannot be read from its type name.
   */
  private static final Type DEFAULT_ARRAY_TYPE = Type.DOUBLE_ARRAY;

  /**
   * JDBC types for which a numeric calculator is attempted, and only when a store reader is
   * present.
   */
  private static final Set<JDBCType> NUMERIC_TYPES =
      Set.of(
          JDBCType.INTEGER,
          JDBCType.TINYINT,
          JDBCType.SMALLINT,
          JDBCType.BIGINT,
          JDBCType.FLOAT,
          JDBCType.DOUBLE,
          JDBCType.NUMERIC,
          JDBCType.DECIMAL,
          JDBCType.REAL);

  private static Map<String, Type> createInferredTypesMap() {
    final Map<String, Type> mapping = new HashMap<>();
    mapping.put(boolean.class.getName(), Type.BOOLEAN);
    mapping.put(long.class.getName(), Type.NULLABLE_LONG);
    mapping.put(float.class.getName(), Type.NULLABLE_FLOAT);
    mapping.put(short.class.getName(), Type.NULLABLE_INTEGER);
    mapping.put(int.class.getName(), Type.NULLABLE_INTEGER);
    mapping.put(byte.class.getName(), Type.NULLABLE_INTEGER);
    mapping.put(double.class.getName(), Type.NULLABLE_DOUBLE);
    mapping.put(Boolean.class.getName(), Type.NULLABLE_BOOLEAN);
    mapping.put(Long.class.getName(), Type.NULLABLE_LONG);
    mapping.put(Float.class.getName(), Type.NULLABLE_FLOAT);
    mapping.put(Short.class.getName(), Type.NULLABLE_INTEGER);
    mapping.put(Integer.class.getName(), Type.NULLABLE_INTEGER);
    mapping.put(Byte.class.getName(), Type.NULLABLE_INTEGER);
    mapping.put(Double.class.getName(), Type.NULLABLE_DOUBLE);
    mapping.put(BigDecimal.class.getName(), Type.NULLABLE_DOUBLE);
    mapping.put(LocalDate.class.getName(), Type.LOCAL_DATE);
    mapping.put(Date.class.getName(), Type.LOCAL_DATE);
    mapping.put(Timestamp.class.getName(), Type.LOCAL_DATE_TIME);
    mapping.put(LocalDateTime.class.getName(), Type.LOCAL_DATE_TIME);
    mapping.put(Instant.class.getName(), Type.LOCAL_DATE_TIME);
    mapping.put(String.class.getName(), Type.STRING);
    mapping.put(Object.class.getName(), Type.OBJECT);

    return mapping;
  }

  /**
   * This discover works in the following manner:
   *
   * <ol>
   *   <li>Fetch the meta data of the query.
   *   <li>Then for each field in it:
   *       <ul>
   *         <li>Parse the class of its type
   *         <li>Try to convert to vallarel type
   *         <li>If it fails, set the vallarel type to the {@link Object} one.
   *         <li>Register the field with the vallarel type
   *       </ul>
   * </ol>
   *
   * @param supplier The supplier to the data source.
   * @param query The query to discover.
   * @param parameters The parameters of the query.
   * @param storeReader The reader to use to fetch the already registered field types. Can be
   *     {@code null}, in that case, the fetched types from the data source will be used.
   * @return The {@link SqlParsingInfo parsing info} containing the inferred schema from this data
   *     source.
   * @throws IxdaRoRuntimeException if the discovery fails.
   */
  public static SqlParsingInfo discover(
      IConnectionSupplier supplier,
      String query,
      List<Object> parameters,
      @Nullable StoreReader storeReader) {
    final var schema = SchemaBuilder.startBuilding();
    final var calculators = new ArrayList<IColumnCalculator<ResultSetRow>>();

    // Try-with-resources closes the statement and then the connection, also when an SQLException
    // is thrown.
    try (final var connection = supplier.createConnection();
        final var preparedStatement = connection.prepareStatement(query)) {
      // JDBC placeholders are 1-based, so list element 0 binds to placeholder 1.
      for (int index = 0; index < parameters.size(); index++) {
        preparedStatement.setObject(index + 1, parameters.get(index));
      }

      // The query runs only when parameters exist, and its result set is never read. With no
      // parameters, the metadata is taken from the prepared statement without executing it.
      if (!parameters.isEmpty()) {
        preparedStatement.executeQuery();
      }

      final ResultSetMetaData metadata = preparedStatement.getMetaData();
      // Metadata columns are numbered from 1 up to getColumnCount inclusive.
      for (int i = 1; i <= metadata.getColumnCount(); i++) {
        final IPair<String, Type> field = getFieldDescription(metadata, i);
        final var name = field.getLeft();
        final var discoveredType = field.getRight();
        // The schema gets the store's type, but discoveredType is still passed on below, where it
        // picks the JSON or native format for array columns.
        final var actualType = storeReader == null ? discoveredType : storeReader.getFieldType(name);
        // The store type takes precedence over the discovered JDBC type
        schema.withField(name, actualType);
        // The JDBC type is used to decide which calculator to instantiate.
        final var jdbcType = ExternalFieldDescriptor.fromQueryMetadata(metadata, i).getJdbcType();
        registerColumnCalculators(calculators, name, jdbcType, discoveredType, storeReader);
      }

    } catch (SQLException e) {
      // Any SQLException from connecting, binding, executing or reading metadata becomes an
      // unchecked IxdaRoRuntimeException.
      throw new IxdaRoRuntimeException("Cannot infer schema of SQL table", e);
    }

    return new SqlParsingInfo(schema.build(), calculators);
  }

  private static IPair<String, Type> getFieldDescription(ResultSetMetaData metadata, int index)
      throws SQLException {
    final String name = metadata.getColumnName(index);
    final Type type = convertType(metadata, index, name);

    return new Pair<>(name, type);
  }

  private static Type convertType(ResultSetMetaData metadata, int index, String columnName)
      throws SQLException {
    final var fieldDescriptor = ExternalFieldDescriptor.fromQueryMetadata(metadata, index);
    // For arrays, which are not handled by TypeMatcher.inferScalarType, we need to fetch the
    // externalTypeName
    if (fieldDescriptor.getJdbcType().equals(JDBCType.ARRAY)) {
      return tryInferArrayType(metadata, index);
    }
    // The matched field type's data class name is looked up in INFERRED_TYPES. For example, a data
    // class of java.sql.Timestamp yields LOCAL_DATE_TIME.
    IFieldType inferredType = TypeMatcher.inferScalarType(fieldDescriptor);
    Type type = INFERRED_TYPES.get(inferredType.getDataClass().getName());

    // An unmapped class falls back to OBJECT rather than failing. The warning text is built only
    // if the logger will actually emit it.
    if (type == null) {
      LOG.warning(
          () ->
              "Unsupported type "
                  + inferredType.getDataClass().getName()
                  + " for column "
                  + columnName
                  + ": defaulting to Object");
      type = Type.OBJECT;
    }

    return type;
  }

  /**
   * Locale.ROOT keeps upper-casing independent of the default locale, so names compare reliably
   * against the upper-case JDBCType names. Example: "integer array" becomes "INTEGER ARRAY" and
   * gives INTEGER_ARRAY, while "bigint array" matches none of the first three and gives
   * LONG_ARRAY.
   */
  private static Type tryInferArrayType(ResultSetMetaData metadata, int index) throws SQLException {
    // In the worst case, check for each numeric JDBC type whether the type name starts with it
    String columnTypeName = metadata.getColumnTypeName(index).toUpperCase(Locale.ROOT);
    // A bare "ARRAY" name carries no element type at all.
    if (columnTypeName.equals(JDBCType.ARRAY.getName())) {
      // Could not fetch underlying JDBC Type
      return DEFAULT_ARRAY_TYPE;
    } else if (typeNameStartWith(columnTypeName, JDBCType.INTEGER, JDBCType.TINYINT, JDBCType.SMALLINT)) {
      return Type.INTEGER_ARRAY;
    } else if (typeNameStartWith(columnTypeName, JDBCType.BIGINT)) {
      return Type.LONG_ARRAY;
    } else if (typeNameStartWith(columnTypeName, JDBCType.FLOAT, JDBCType.REAL)) {
      return Type.FLOAT_ARRAY;
    } else if (typeNameStartWith(columnTypeName, JDBCType.DOUBLE, JDBCType.DECIMAL, JDBCType.NUMERIC)) {
      return Type.DOUBLE_ARRAY;
    }

    // Any other prefix, for example a character element type, also gets the double array default.
    return DEFAULT_ARRAY_TYPE;
  }

  /**
   * Uses prefix matching, not equality, so "INTEGER ARRAY" matches INTEGER. It returns at the
   * first match and returns false when no types are passed.
   */
  private static boolean typeNameStartWith(String typeName, JDBCType... types) {
    for (JDBCType type : types) {
      if (typeName.startsWith(type.getName())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Adds at most one calculator per column, and the branch order matters: the store-based array
   * check comes first, then DATE, then TIMESTAMP, then numeric types. Without a store reader, only
   * date and timestamp columns get calculators.
   */
  private static void registerColumnCalculators(
      List<IColumnCalculator<ResultSetRow>> calculators,
      String columnName,
      JDBCType jdbcType,
      Type discoveredType,
      @Nullable StoreReader storeReader) {
    if (isArrayColumn(storeReader, columnName)) {
      // If the driver reports string content for a column the store declares as an array, the
      // values are read as JSON text; otherwise they are read as native JDBC arrays.
      final VectorColumnCalculatorFactory.ResultSetArrayFormat resultSetArrayFormat =
          discoveredType.getContentType().equals(ContentType.STRING)
              ? VectorColumnCalculatorFactory.ResultSetArrayFormat.JSON
              : VectorColumnCalculatorFactory.ResultSetArrayFormat.JDBC_ARRAY;
      IColumnCalculator<ResultSetRow> arrayCalculator=
          getArrayCalculator(
              columnName,
              storeReader,
              resultSetArrayFormat);
      // A null result means the factory has nothing for this format and content-type pair. The
      // column is logged and left without a calculator, and discovery continues.
      if (arrayCalculator == null) {
        LOG.log(Level.INFO, () -> "No column calculator available for array column " + columnName);
      } else {
        calculators.add(arrayCalculator);
      }
    } else if (jdbcType.equals(JDBCType.DATE)) {
      calculators.add(new LocalDateJdbcColumnCalculator(columnName));
    } else if (jdbcType.equals(JDBCType.TIMESTAMP)) {
      calculators.add(new LocalDateTimeJdbcColumnCalculator(columnName));
    } else if (NUMERIC_TYPES.contains(jdbcType) && storeReader != null) {
      // The target content type comes from the store, so for example a DECIMAL column feeding an
      // integer store field asks tryCreate for a converter to that type.
      ContentType storeType = storeReader.getFieldType(columnName).getContentType();
      IColumnCalculator<ResultSetRow> calculator = NumberJdbcColumnCalculator.tryCreate(columnName, storeType);
      if (calculator == null) {
        LOG.log(Level.INFO, () -> "No JDBC column calculator available for numeric column " + columnName +
            " with JDBC type "  + jdbcType +   " and table type " + storeType);
      } else {
        calculators.add(calculator);
      }
    }
  }

  /**
   * storeReader must not be null here; the only caller reaches this after isArrayColumn returned
   * true, which requires a reader.
   */
  @Nullable
  private static IColumnCalculator<ResultSetRow> getArrayCalculator(
      String columnName,
      StoreReader storeReader,
      VectorColumnCalculatorFactory.ResultSetArrayFormat resultSetArrayFormat) {
    Type storeType = storeReader.getFieldType(columnName);
    return VectorColumnCalculatorFactory.tryCreateForNativeRows(columnName, resultSetArrayFormat, storeType.getContentType());
  }

  /**
   * Returns false when there is no reader or the store has no field of that name, so getFieldType
   * is never asked about an unknown column.
   */
  private static boolean isArrayColumn(@Nullable StoreReader storeReader, String columnName) {
    if (storeReader == null) {
      return false;
    }
    return storeReader.getFields().contains(columnName) && storeReader.getFieldType(columnName).isArray();
  }
}
