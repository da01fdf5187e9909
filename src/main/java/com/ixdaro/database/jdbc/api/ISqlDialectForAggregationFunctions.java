package com.ixdaro.database.jdbc.api;

import com.ixdaro.database.sql.api.query.FeatureNotSupportedBySqlDialectException;
import com.ixdaro.database.sql.api.query.ISqlPart;
import com.ixdaro.database.sql.api.query.SqlPartPlaceholder;
import com.ixdaro.database.sql.internal.query.DefaultSqlDialectImplementation;
import com.ixdaro.tech.chunks.api.types.ContentType;
import com.ixdaro.tech.core.api.exceptions.service.NotImplementedException;

import jakarta.annotation.Nullable;

import java.util.List;

/**
 * API for building SQL statements based on standard Sql aggregation functions.
 */
public interface ISqlDialectForAggregationFunctions {
  /**
   * Anonymous implementation with no overrides, so every method keeps its default. The array
   * aggregations throw, and generateArrayAgg throws NotImplementedException.
   */
  ISqlDialectForAggregationFunctions DEFAULT_INSTANCE = new ISqlDialectForAggregationFunctions() {};

  /**
   * Creates a Sql code snippet that will sum all values of the given column.
   *
   * <p><b>NB:</b> This method should <b>only</b> be called when a "default" sum can be used.
   *
   * @param column The column to operate on.
   */
  default List<ISqlPart> sumFunction(final SqlPartPlaceholder column) {
    // Callers choose this only when a plain sum fits. A dialect that needs a different sum should
    // override this method, not change the caller.
    return DefaultSqlDialectImplementation.sumFunction(column);
  }

  /**
   * Sum over the elements within the cells of a vector.
   *
   * @param column The column to operate on.
   * @throws FeatureNotSupportedBySqlDialectException By default, as aggregations on arrays are not
   *     supported
   */
  default List<ISqlPart> sumNativeArrayFunction(final SqlPartPlaceholder column) {
    // The method declares no throws clause, so this exception is unchecked. Code that may meet a
    // dialect without array support has to catch it at runtime.
    throw new FeatureNotSupportedBySqlDialectException(
        "This dialect does not support aggregations on arrays");
  }

  /**
   * Creates a Sql code snippet that will sum the product of all values for each pair of column data
   * with the same index. Commonly used when to retrieve weighted averages:
   * {@code wAvgOfX = sumOfProducts(x, w) / sum(w)}
   *
   * <p><b>NB:</b> This method should <b>only</b> be called when a "default" sum can be used.
   *
   * @param columnList The list of columns to operate on, in order.
   */
  default List<ISqlPart> sumProductFunction(final List<SqlPartPlaceholder> columnList) {
    // Columns are passed on in the order given, so swapping entries in columnList changes the
    // generated snippet.
    return DefaultSqlDialectImplementation.sumProductFunction(columnList);
  }

  /**
   * Creates a Sql code snippet that will sum the product of all values for each pair of column data
   * with the same index. Commonly used to compute weighted averages, or to weight values in a
   * contribution score.
   *
   * @param arrayColumn The first column to operate on, that should contain array-type content.
   * @param scalarColumns The second set of columns, that will be multiplied by the previous, in
   *     order to obtain weighted values
   * @throws FeatureNotSupportedBySqlDialectException By default, as aggregations on arrays are not
   *     supported
   */
  default List<ISqlPart> sumProductWithNativeArrayFunction(
      final SqlPartPlaceholder arrayColumn, final List<SqlPartPlaceholder> scalarColumns) {
    // The default fails whatever arrayColumn and scalarColumns hold. Dialects with array support
    // must override it.
    throw new FeatureNotSupportedBySqlDialectException(
        "This dialect does not support aggregations on arrays");
  }

  /**
   * Aggregates a column containing long values into a native array.
   *
   * @param longColumn column whose type is known to be "long"
   * @throws FeatureNotSupportedBySqlDialectException By default, as aggregations on arrays are not
   *     supported
   */
  default List<ISqlPart> longNativeArrayFunction(final SqlPartPlaceholder longColumn) {
    // Same unchecked failure as the other array aggregations, so long columns cannot be packed
    // into arrays unless the dialect overrides this.
    throw new FeatureNotSupportedBySqlDialectException(
        "This dialect does not support aggregations on arrays");
  }

  /**
   * Aggregates a column containing short values into a native array.
   *
   * @param shortColumn column whose type is known to be "short"
   * @throws FeatureNotSupportedBySqlDialectException By default, as aggregations on arrays are not
   *     supported
   */
  default List<ISqlPart> shortNativeArrayFunction(final SqlPartPlaceholder shortColumn) {
    // Same unchecked failure as longNativeArrayFunction, but for short columns.
    throw new FeatureNotSupportedBySqlDialectException(
        "This dialect does not support aggregations on arrays");
  }

  /**
   * Aggregates the gross values of a column into a native array.
   *
   * @param column The column to operate on.
   * @throws FeatureNotSupportedBySqlDialectException By default, as aggregations on arrays are not
   *     supported
   */
  default List<ISqlPart> grossNativeArrayFunction(final SqlPartPlaceholder column) {
    // Same unchecked failure as the other array aggregations.
    throw new FeatureNotSupportedBySqlDialectException(
        "This dialect does not support aggregations on arrays");
  }

  /**
   * Creates a Sql snippet that will compute the product of all values of the given column.
   *
   * @param column The column to operate on.
   * @param functionsDialect the dialect that should be used to provide the logarithmic function.
   */
  default List<ISqlPart> productFunction(
      final SqlPartPlaceholder column, final ISqlDialectForFunctions functionsDialect) {
    // The logarithm snippet comes from functionsDialect, so overriding logFunction there changes
    // the product built here. A null functionsDialect makes the method reference throw
    // NullPointerException before any delegation.
    return DefaultSqlDialectImplementation.productFunction(column, functionsDialect::logFunction);
  }

  /**
   * Creates a Sql code snippet that will compute the minimum of all values of the given column.
   *
   * @param column The column to operate on.
   */
  default List<ISqlPart> minFunction(final SqlPartPlaceholder column) {
    return DefaultSqlDialectImplementation.minFunction(column);
  }

  /**
   * Creates a Sql code snippet that will compute the maximum of all values of the given column.
   *
   * @param column The column to operate on.
   */
  default List<ISqlPart> maxFunction(final SqlPartPlaceholder column) {
    return DefaultSqlDialectImplementation.maxFunction(column);
  }

  /**
   * Counts all rows, with no discrimination.
   *
   * <p>Typically used as additional aggregation to keep track of the number of underlying raw
   * observations that were aggregated.
   *
   * @return a projection that will count the number of rows present in a Sql query statement.
   */
  default List<ISqlPart> countRowsFunction() {
    // Takes no column, so the count cannot depend on the nullability of any field.
    return DefaultSqlDialectImplementation.countRowsFunction();
  }

  /**
   * Counts all non-null entries of the given column. This does not take duplicates into
   * account.
   *
   * @see #approxCountDistinctFunction(SqlPartPlaceholder) To consider duplicates.
   */
  default List<ISqlPart> countFunction(final SqlPartPlaceholder column) {
    // Dialects that count differently can override this on its own. The distinct variants have
    // separate methods.
    return DefaultSqlDialectImplementation.countFunction(column);
  }

  /**
   * Indicate if the SQL dialect supports approxCountDistinct.
   * @return true if supported, false otherwise.
   */
  default boolean supportsApproxCountDistinct(){
    // Only a flag. The default approxCountDistinctFunction does not read it, so a dialect that
    // returns false should also override that method, or its callers must check this first.
    return true;
  }

  /**
   * Counts all non-null entries of the given column. This takes duplicates into account, to allow
   * counting unique/distinct values of the column. It is only an approximation of the actual number
   * of distinct elements, to speed up the process by using fast approximate count distinct
   * algorithm.
   *
   * @see #countFunction(SqlPartPlaceholder) To ignore duplicates.
   * @see #approxCountDistinctFunction(List)
   */
  default List<ISqlPart> approxCountDistinctFunction(final SqlPartPlaceholder column) {
    // Wraps the single column with List.of, which throws NullPointerException for a null column.
    // Overriding the list variant also changes this one.
    return approxCountDistinctFunction(List.of(column));
  }

  /**
   * Counts the number of distinct values contained in the columns, only considering non-null values
   * for the purpose of this count operation.
   *
   * <p>Beware that an implementation might offer an approximation of the number of distinct values,
   * to speed up the whole process and avoid any potential memory overload.
   *
   * <p>This function could be applied on a single column, though both
   * {@link #countFunction(SqlPartPlaceholder)} and {@link #countDistinctValuesFunction} are
   * potentially faster alternatives, respectively when some duplicate values are acceptable, or not
   * at all.
   *
   * @param columnList list of columns to be considered to compute a distinct count value.
   * @return Sql code snippet that will count the number of distinct values contained in the column,
   *     while ignoring null values.
   * @see #supportsApproxCountDistinct()
   */
  default List<ISqlPart> approxCountDistinctFunction(final List<SqlPartPlaceholder> columnList) {
    // The whole column list goes to one builder, so the count covers the combination of columns
    // and not each column separately.
    return DefaultSqlDialectImplementation.approxCountDistinctFunction(columnList);
  }

  /**
   * Get all distinct values contained in a column.
   *
   * @param column The column to operate on.
   */
  default List<ISqlPart> distinctValuesFunction(final SqlPartPlaceholder column) {
    return DefaultSqlDialectImplementation.distinctValuesFunction(column);
  }

  /**
   * Count the number of distinct values contained in a column.
   *
   * @param column The column to operate on.
   */
  default List<ISqlPart> countDistinctValuesFunction(final SqlPartPlaceholder column) {
    return DefaultSqlDialectImplementation.countDistinctValuesFunction(column);
  }

  /**
   * Returns the single value that might be contained in the column.
   *
   * @param column The column to operate on.
   * @param functionsDialect the dialect that should be used to provide the underlying functions.
   */
  default List<ISqlPart> singleValueFunction(
      final SqlPartPlaceholder column, final ISqlDialectForFunctions functionsDialect) {
    // The conditional comes from functionsDialect.ifExpression, so a dialect whose IF syntax
    // differs changes this result through its functions dialect.
    return DefaultSqlDialectImplementation.singleValueFunction(
        column, functionsDialect::ifExpression);
  }

  /**
   * Get the population variance of a column.
   *
   * @param column The column to operate on.
   */
  default List<ISqlPart> varPopFunction(final SqlPartPlaceholder column) {
    return DefaultSqlDialectImplementation.varPopFunction(column);
  }

  /**
   * Generate an aggregated vector, containing the values of the column, sorted given an index
   * column.
   *
   * @param indexColumn the column used to sort the values.
   * @param valueColumn the column of values.
   * @param resultVectorType the type of the vector that should be generated in the database
   * @return aggregated vector SQL Expression
   */
  default List<ISqlPart> generateArrayAgg(
      SqlPartPlaceholder indexColumn,
      SqlPartPlaceholder valueColumn,
      @Nullable ContentType resultVectorType)
      throws FeatureNotSupportedBySqlDialectException {
    // The default throws NotImplementedException, not the declared
    // FeatureNotSupportedBySqlDialectException, so callers catching only the latter will not stop
    // it. resultVectorType may be null.
    throw new NotImplementedException(
        "You should implement this function for your dialect, if you use multi-rows vectors");
  }
}
