package com.ixdaro.source.jdbc.internal.calculator;

import com.ixdaro.source.common.api.IColumnCalculator;
import com.ixdaro.source.common.api.impl.AIndexedColumnCalculator;
import com.ixdaro.source.jdbc.internal.extractor.IValueExtractor;
import com.ixdaro.tech.chunks.api.vectors.ArrayVectorUtils;
import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.jdbc.internal.read.JdbcReaderUtils;

import java.sql.Array;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Calculator for a single column in the result set.
 *
 * <p>Behavior of this column depends on the type of row received (as part of the context) as different informations are needed.
 * {@link IValueExtractor} abstract this behavior depending on its type.
 *
 */
public abstract class AJdbcDefaultColumnCalculator<ContextT>
    extends AIndexedColumnCalculator<ContextT> {

  /**
   * Extracts the value of the column from the context.
   */
  private final IValueExtractor<ContextT> extractor;

  /**
   * Creates a new column calculator reading the column at the given position.
   *
   * @param columnName       the name of the column
   * @param sourcePosition   the position of the column in the source
   * @param extractor        the extractor of the column value
   */
  protected AJdbcDefaultColumnCalculator(
      String columnName, int sourcePosition,
      IValueExtractor<ContextT> extractor) {
    super(columnName, sourcePosition);
    this.extractor = extractor;
  }

  @Override
  public Object compute(IColumnCalculator.IColumnCalculationContext<ContextT> context) {

    try {
      Object value = this.extractor.extract(context, this.sourcePosition);
      // Only the exact empty string becomes null, so empty text reads as a missing value.
      // Whitespace-only strings are returned unchanged.
      if (value instanceof String && value.equals("")) {
        return null;
      } else if (value instanceof Array array) {
        return handleArrayField(array);
      }
      return value;
    } catch (Exception e) {
      throw new IxdaRoRuntimeException("Error while parsing " + e);
    }
  }

  @Override
  public int getSourcePosition() {
    return this.sourcePosition;
  }

  @Override
  public void setSourcePosition(int index) {
    this.sourcePosition = index;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + " [name=" + columnName + "]";
  }

  /**
   * TINYINT, SMALLINT and INTEGER give int vectors, BIGINT gives long, NUMERIC, DECIMAL and DOUBLE
   * give double, and FLOAT and REAL give float. Every numeric reader gets the THROW behaviour for
   * arrays holding only nulls.
   */
  private static IVector handleArrayField(Array value) throws SQLException {

    IVector result;
    switch (value.getBaseType()) {

      // convert tinyint, smallint & integer
      case Types.TINYINT:
        // break is voluntarily omitted
      case Types.INTEGER:
        // break is voluntarily omitted
      case Types.SMALLINT:
        result =
            JdbcReaderUtils.getIntArrayVector(
                value, JdbcReaderUtils.ArrayWithOnlyNullBehavior.THROW);
        break;

        // convert bigint
      case Types.BIGINT:
        result =
            JdbcReaderUtils.getLongArrayVector(
                value, JdbcReaderUtils.ArrayWithOnlyNullBehavior.THROW);
        break;

        // convert double
      case Types.NUMERIC:
        // break is voluntarily omitted
      case Types.DECIMAL:
        // break is voluntarily omitted
      case Types.DOUBLE:
        result =
            JdbcReaderUtils.getDoubleArrayVector(
                value, JdbcReaderUtils.ArrayWithOnlyNullBehavior.THROW);
        break;

        // convert float & real
      case Types.FLOAT:
        // break is voluntarily omitted
      case Types.REAL:
        result =
            JdbcReaderUtils.getFloatArrayVector(
                value, JdbcReaderUtils.ArrayWithOnlyNullBehavior.THROW);
        break;

      default:
        // Other base types must come back from getArray as an Object[]. A primitive array fails
        // the cast, which compute rethrows.
        result = ArrayVectorUtils.objectVector((Object[]) value.getArray());
    }

    return result;
  }
}
