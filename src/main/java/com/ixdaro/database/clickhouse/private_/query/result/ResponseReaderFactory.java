/*
 * Builds column readers for a ClickHouse response from the names of selected columns and the field
 * type each value must have. The column name-to-position map is built once from the response
 * schema at construction, and each createReader call turns names into positions and then into a
 * reader. A custom creator, when given, takes priority. Otherwise one position gives a
 * type-specific base reader, wrapped to match the nullability of the column and of the target
 * type, and several positions give a vector reader for long or double arrays. Positions handed to
 * built-in readers are one higher than the 0-based schema positions.
 */
package com.ixdaro.database.clickhouse.private_.query.result;

import com.ixdaro.database.clickhouse.internal.query.reader.ASingleColumnReader;
import com.ixdaro.database.clickhouse.internal.query.reader.IClickhouseRecordReader;
import com.ixdaro.database.clickhouse.private_.query.ClickhouseResponse;
import com.ixdaro.database.clickhouse.private_.query.reader.AMultiColumnsReader;
import com.ixdaro.database.clickhouse.private_.query.reader.DoubleArrayVectorReader;
import com.ixdaro.database.clickhouse.private_.query.reader.LongArrayVectorReader;
import com.ixdaro.database.clickhouse.private_.query.reader.NullableBooleanReader;
import com.ixdaro.database.clickhouse.private_.query.reader.NullableDoubleReader;
import com.ixdaro.database.clickhouse.private_.query.reader.NullableFloatReader;
import com.ixdaro.database.clickhouse.private_.query.reader.NullableIntReader;
import com.ixdaro.database.clickhouse.private_.query.reader.NullableLongReader;
import com.ixdaro.database.clickhouse.private_.query.reader.ToStringNotEmptyReader;
import com.ixdaro.database.clickhouse.private_.query.reader.WithDefaultBooleanReader;
import com.ixdaro.database.clickhouse.private_.query.reader.WithDefaultDoubleReader;
import com.ixdaro.database.clickhouse.private_.query.reader.WithDefaultFloatReader;
import com.ixdaro.database.clickhouse.private_.query.reader.WithDefaultIntReader;
import com.ixdaro.database.clickhouse.private_.query.reader.WithDefaultLongReader;
import com.ixdaro.database.clickhouse.private_.query.reader.WithDefaultObjectReader;
import com.ixdaro.database.internal.query.resolution.SanitizedColumnIdentifier;
import com.ixdaro.database.sql.internal.query.resolution.SqlResolvedSelectionField;
import com.ixdaro.database.sql.internal.readers.IResponseReaderCreator;
import com.ixdaro.tech.chunks.api.types.ContentType;
import com.ixdaro.tech.chunks.api.types.IFieldType;
import com.ixdaro.tech.core.internal.log.MessageUtil;
import com.clickhouse.data.ClickHouseColumn;

import jakarta.annotation.Nullable;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class ResponseReaderFactory {

  @Getter private final ClickhouseResponse response;

  /**
   * Maps column name to 0-based position in the response schema; fixed for the life of the
   * factory.
   */
  private final Map<String, Integer> resultSetMapping;

  /**
   * Reads the schema once here, so the response's reader must be available when the factory is
   * created.
   */
  public ResponseReaderFactory(final ClickhouseResponse response) {
    this.response = response;
    this.resultSetMapping = resolveResultSetMapping(response);
  }

  /**
   * Column order is kept, so for multi-column readers the array elements come in the order the
   * identifiers are given.
   */
  public IClickhouseRecordReader createReader(
      final List<SanitizedColumnIdentifier> columns,
      final IFieldType readerType,
      final @Nullable IResponseReaderCreator<List<Integer>> customReaderCreator) {

    // Each identifier is looked up by its sanitized name, which must equal a column name in the
    // response schema.
    final List<Integer> columnIndices =
        columns.stream()
            .map(SanitizedColumnIdentifier::getIdentifier)
            .map(resultSetMapping::get)
            .toList();

    // The custom creator, if any, receives these 0-based positions unshifted.
    return getClickhouseRecordReaderFromIndices(columnIndices, readerType, customReaderCreator);
  }

  /**
   * Returns null when the selection field has no custom creator, which leads to a built-in reader.
   */
  public static @Nullable IResponseReaderCreator<List<Integer>> getCustomReaderCreator(
      SqlResolvedSelectionField field) {

    return field.getCustomReaderCreator();
  }

  /**
   * With repeated column names the merge function keeps the later position, e.g. columns [a, b, a]
   * give a→2 and b→1.
   */
  private static Map<String, Integer> resolveResultSetMapping(ClickhouseResponse response) {
    List<ClickHouseColumn> columns = response.getReader().getSchema().getColumns();

    return IntStream.range(0, columns.size())
        .boxed()
        .collect(
            Collectors.toUnmodifiableMap(i -> columns.get(i).getColumnName(), i -> i, (x, y) -> y));
  }

  private IClickhouseRecordReader getClickhouseRecordReaderFromIndices(
      final List<Integer> columnIndices,
      final IFieldType type,
      final IResponseReaderCreator<List<Integer>> customReaderCreator) {
    // A custom creator bypasses both the null wrapping and the position shift applied below.
    if (customReaderCreator != null) {
      return (IClickhouseRecordReader) customReaderCreator.apply(columnIndices);
    }

    // A single position selects a scalar reader built from that column's schema entry.
    if (columnIndices.size() <= 1) {
      final Integer index = columnIndices.get(0);
      // The schema column gives the nullability used to pick the wrapper.
      final ClickHouseColumn column = response.getReader().getSchema().getColumns().get(index);
      return getSingleColumnReader(column, index, type);
    } else {
      return getMultipleColumnsReader(columnIndices, type);
    }
  }

  private static IClickhouseRecordReader getSingleColumnReader(
      ClickHouseColumn column, Integer index, IFieldType type) {
    // The base reader gets a position one higher than the schema one, e.g. schema position 0
    // becomes 1.
    final ASingleColumnReader baseReader =
        BaseResponseReaderFactory.resolveBaseReader(column, type, index + 1);
    return wrapReaderWithNullHandling(column, type, baseReader);
  }

  private static IClickhouseRecordReader wrapReaderWithNullHandling(
      ClickHouseColumn column, IFieldType type, ASingleColumnReader reader) {
    // A nullable column feeding a nullable type keeps nulls, and feeding a non-nullable type
    // replaces nulls with the type default. A non-null column still gets an empty-string guard
    // when the target is a non-nullable string or object type that rejects empty strings. Any
    // other case uses the base reader.
    if (column.isNullable()) {
      return type.isNullable()
          ? wrapAsNullable(type, reader)
          : wrapToConvertNullToDefault(type, reader);
    } else if (!type.isNullable()
        && (ContentType.STRING == type.getContentType() || ContentType.OBJECT == type.getContentType())
        && !type.supportEmptyString()) {
      return new ToStringNotEmptyReader(reader, type.getDefaultValue());
    } else {
      // Non-nullable column with a non-string target, a nullable target, or one that accepts empty
      // strings.
      return reader;
    }
  }

  /**
   * Wraps the base reader so that nulls in the column stay nulls in the target type.
   */
  private static IClickhouseRecordReader wrapAsNullable(
      IFieldType type, ASingleColumnReader baseReader) {
    IClickhouseRecordReader reader;
    // Only the five primitive-like content types get a nullable wrapper.
    switch (type.getContentType()) {
            case INTEGER:
                reader = new NullableIntReader(baseReader);
                break;
            case LONG:
                reader = new NullableLongReader(baseReader);
                break;
            case FLOAT:
                reader = new NullableFloatReader(baseReader);
                break;
            case DOUBLE:
                reader = new NullableDoubleReader(baseReader);
                break;
            case BOOLEAN:
                reader = new NullableBooleanReader(baseReader);
                break;
            // Strings, objects and other types pass through unwrapped here.
            default:
                reader = baseReader;
                break;
    }
    return reader;
  }

  /**
   * Default values are cast to the boxed type matching the content type, so a type's default must
   * have that class.
   */
  private static IClickhouseRecordReader wrapToConvertNullToDefault(
      IFieldType type, ASingleColumnReader baseReader) {
    switch (type.getContentType()) {
      case INTEGER:
        return new WithDefaultIntReader(baseReader, (Integer) type.getDefaultValue());
      case LONG:
        return new WithDefaultLongReader(baseReader, (Long) type.getDefaultValue());
      case FLOAT:
        return new WithDefaultFloatReader(baseReader, (Float) type.getDefaultValue());
      case DOUBLE:
        return new WithDefaultDoubleReader(baseReader, (Double) type.getDefaultValue());
      case BOOLEAN:
        return new WithDefaultBooleanReader(baseReader, (Boolean) type.getDefaultValue());
      // For a string or object target that rejects empty strings, the empty-string guard sits
      // inside the null-to-default wrapper, so both null and empty values end up as the default.
      case OBJECT:
      case STRING:
        return !type.supportEmptyString()
            ? new WithDefaultObjectReader(
                new ToStringNotEmptyReader(baseReader, type.getDefaultValue()),
                type.getDefaultValue())
            : new WithDefaultObjectReader(baseReader, type.getDefaultValue());
      // Any other content type only gets null replaced with the default.
      default:
        return new WithDefaultObjectReader(baseReader, type.getDefaultValue());
    }
  }

  /**
   * Reads one array value spread across several columns, one column per element.
   */
  private static IClickhouseRecordReader getMultipleColumnsReader(
      List<Integer> columnIndices, IFieldType type) {
    ContentType contentType = type.getContentType();
    // Several columns only make sense for an array type, so any scalar type is rejected.
    if (!contentType.isArray()) {
      throw new IllegalArgumentException(
          MessageUtil.formMessage("Type {0} must be an array", type));
    }

    // Same shift as for single columns, e.g. positions [2, 3] become [3, 4].
    List<Integer> shiftedIndices = columnIndices.stream().map(i -> i + 1).toList();
    AMultiColumnsReader reader;
    // Only long and double arrays have vector readers.
    switch (contentType) {
      case LONG_ARRAY:
        reader = new LongArrayVectorReader(shiftedIndices);
        break;

      case DOUBLE_ARRAY:
        reader = new DoubleArrayVectorReader(shiftedIndices);
        break;

      // Any other array type, such as float or int arrays, ends up here.
      default:
        throw new UnsupportedOperationException("Arrays of type " + type + " is not supported");
    }

    return reader;
  }
}
