package com.ixdaro.database.jdbc.api;

import com.ixdaro.database.sql.api.query.FeatureNotSupportedBySqlDialectException;
import com.ixdaro.database.sql.api.schema.SqlTableId;
import com.ixdaro.database.sql.internal.query.DefaultSqlDialectImplementation;
import com.ixdaro.tech.core.api.util.IPair;

import jakarta.annotation.Nullable;

import java.time.Instant;
import java.util.List;

/**
 * API for building the parts of Sql statements referring to dimension table managements and
 * modification.
 */
public interface ISqlDialectForTableManagement {
  /**
   * The keyword constants are public and implicitly static and final. They feed the overridable
   * getters below, so dialects should override the getters, not rely on the constants.
   */
  public String DEFAULT_UPDATE_STATEMENT = "UPDATE ";
  /**
   * Trailing space included, so the updated field list can follow directly.
   */
  public String DEFAULT_UPDATE_STATEMENT_FIELD_SECTION_DELIMITER = "SET ";
  /**
   * One double-quote character, returned by identifierQuote unless overridden.
   */
  public String DEFAULT_IDENTIFIER_QUOTE = "\"";
  public String DEFAULT_TABLE_AND_FIELD_SEPARATOR = ".";

  /**
   * Anonymous implementation with no overrides. SqlDialect uses it when no table dialect is set.
   */
  public ISqlDialectForTableManagement DEFAULT_INSTANCE =
      new ISqlDialectForTableManagement() {};
  /**
   * Creates a Sql query statement to create a table following the passed schema.
   *
   * @param tableId The table to create
   * @param schema the columns of the table with their corresponding datatypes, addressed by the
   *     field name (nullability should be included in the type).
   * @return a create table Sql query statement.
   */
  default String createTableQuery(
      final SqlTableId tableId, final List<IPair<String, String>> schema) {
    // The table name goes through fullyQualifiedTableName and column names through
    // quoteIdentifier, so overriding either changes the statement. Nullability must already be
    // part of each schema type string.
    return DefaultSqlDialectImplementation.createTableQuery(
        fullyQualifiedTableName(tableId), schema, this::quoteIdentifier);
  }

  /**
   * Creates an SQL script to clone a given table.
   *
   * @param sourceTableId table to clone
   * @param destTableId table to create from it
   * @return the clone script
   */
  default String cloneTableQuery(final SqlTableId sourceTableId, final SqlTableId destTableId) {
    // Both names are qualified the same way, so source and destination follow one quoting rule.
    return DefaultSqlDialectImplementation.cloneTableQuery(
        fullyQualifiedTableName(sourceTableId), fullyQualifiedTableName(destTableId));
  }

  /**
   * Creates a Sql query statement to delete a table, if it exists.
   *
   * @param tableId The name of the table to delete
   * @return a drop table if exists statement.
   */
  default String safeDropTableQuery(final SqlTableId tableId) {
    // Only the name is qualified here. The "if exists" form is built by the default builder.
    return DefaultSqlDialectImplementation.safeDropTableQuery(fullyQualifiedTableName(tableId));
  }

  /**
   * Returns the code to select values from one table and insert them in another.
   *
   * @param insertTableId id of the table on which the insert is performed
   * @param selectClause values to insert into the table
   * @return the Sql insert code
   */
  default String insertSelectQueryInto(
      final SqlTableId insertTableId, final String selectClause) {
    // selectClause is passed in verbatim. Only the target table name is qualified.
    return DefaultSqlDialectImplementation.insertSelectQueryInto(
        fullyQualifiedTableName(insertTableId), selectClause);
  }

  /**
   * Creates a Sql query statement to add one row in a table.
   *
   * @param tableId The table to insert data in.
   * @param expressionList List of expression that represent values of the new inserted row.
   * @param literalSerializer the API to use to serialize literal values.
   * @return Code snippet to insert a row in a given table
   */
  default String insertSingleRowInto(
      final SqlTableId tableId,
      final List<Object> expressionList,
      final ISqlDialectForTypes literalSerializer) {
    // Each value is rendered by literalSerializer.serializeLiteral, so its keywords and quotes
    // decide how nulls, booleans and arrays appear.
    return DefaultSqlDialectImplementation.insertSingleRowInto(
        fullyQualifiedTableName(tableId), expressionList, literalSerializer::serializeLiteral);
  }

  /**
   * Creates a Sql query statement to add several rows in a table.
   *
   * @param tableId The table to insert data into.
   * @param rows List of rows, each one represented by a list of values.
   * @param literalSerializer the API to use to serialize literal values.
   * @return Code snippet to insert rows in a given table
   */
  default String insertMultipleRowsInto(
      final SqlTableId tableId,
      final List<List<Object>> rows,
      final ISqlDialectForTypes literalSerializer) {
    // Every row uses the same serializer as insertSingleRowInto. Rows are passed in the given
    // order.
    return DefaultSqlDialectImplementation.insertMultipleRowsInto(
        fullyQualifiedTableName(tableId), rows, literalSerializer::serializeLiteral);
  }

  /**
   * Creates a Sql query statement deleting the rows matching the given condition.
   *
   * @param tableId The table to delete data from.
   * @param condition A boolean expression indicating whether the row should be deleted.
   * @return Code snippet delete row(s) of a table matching a given filter condition
   */
  default String deleteRowsWhere(final SqlTableId tableId, final String condition) {
    // The condition string is passed verbatim. Only the table name is qualified.
    return DefaultSqlDialectImplementation.deleteRowsWhere(
        fullyQualifiedTableName(tableId), condition);
  }

  /**
   * @return The keyword used at the beginning of an update statement.
   */
  default String updateStatement() {
    return DEFAULT_UPDATE_STATEMENT;
  }

  /**
   * @return The keyword used to begin the list of fields followed by the updated values.
   */
  default String updateStatementFieldSectionDelimiter() {
    return DEFAULT_UPDATE_STATEMENT_FIELD_SECTION_DELIMITER;
  }

  /**
   * Creates a Sql query statement to update values filtered by a given expression.
   *
   * @param tableId The table to update data into.
   * @param updates Sql code snippet listing the fields to update and their new values.
   * @param where A filtering expression, only rows matching it will be updated. In Sql, NULL gets
   *     treated as false.
   * @return Code snippet to update particular values of a table.
   */
  default String updateRowsWhere(
      final SqlTableId tableId, final String updates, final String where) {
    // The update and set keywords are read through the overridable getters, so a dialect can
    // change them without reimplementing this method.
    return DefaultSqlDialectImplementation.updateRowsWhere(
        fullyQualifiedTableName(tableId),
        updates,
        where,
        updateStatement(),
        updateStatementFieldSectionDelimiter());
  }

  /**
   * Indicates whether the Sql dialect makes identifiers case-sensitive.
   *
   * <p>Not all Sql dialects consider identifiers (such as table or field names) to be
   * case-sensitive, even though they actually may treat them as such.
   *
   * @see #sanitizeIdentifier(String)
   * @return True iff the Sql dialect makes identifiers case-sensitive.
   */
  public default boolean caseSensitiveIdentifier() {
    // Defaults to true, which matches makeIdentifierCaseSensitive returning null by default.
    return true;
  }

  /**
   * Indicates how to make the Sql identifiers case-sensitive in case they are not.
   *
   * @see #sanitizeIdentifier(String)
   * @see #quoteIdentifier(String, String)
   * @return How to make the Sql identifiers case-sensitive.
   */
  @Nullable
  default String makeIdentifierCaseSensitive() {
    // Nullable. Null is the default, so code reading it must handle a missing value.
    return null;
  }

  /**
   * Builds the Sql build to quote an identifier. For example for MariaDB, the identifier quote is : `.
   *
   * @see #sanitizeIdentifier(String)
   * @see #quoteIdentifier(String, String)
   * @return Sql identifier delimiter
   */
  default String identifierQuote() {
    // Used by both quoteIdentifier variants and by fullyQualifiedTableName. It is not passed to
    // sanitizeIdentifier or identifierAsPattern.
    return DEFAULT_IDENTIFIER_QUOTE;
  }

  /**
   * Builds the Sql build to separate table and field names. For example for MariaDB, the
   * table/field separator is {@code .}, resulting in names such as {@code `table`.`field`}.
   *
   * @see #sanitizeIdentifier(String)
   * @see #quoteIdentifier(String, String)
   * @return Sql table and field separator.
   */
  default String tableAndFieldSeparator() {
    // Read by the default quoteIdentifier(table, field) when a dialect overrides it.
    return DEFAULT_TABLE_AND_FIELD_SEPARATOR;
  }

  /**
   * Returns a SqlPart used to query on a table having a specific timestamp
   *
   * <p>By default, will raise an exception {@link FeatureNotSupportedBySqlDialectException}
   *
   * @param tableQueryExpression the query expression to apply the filter on
   * @param aliasClause the alias clause of the table.
   * @param time Timestamp used to indicate when a table should refer to.
   * @return Sql code snippet to query the table as of the given timestamp
   */
  default String tableNameWithTimestampAndAlias(
      String tableQueryExpression, String aliasClause, final Instant time)
      throws FeatureNotSupportedBySqlDialectException {
    // Declared in the throws clause, but still the default for every dialect unless overridden.
    throw new FeatureNotSupportedBySqlDialectException(
        "This dialect does not support time-travel with timestamp versioning.");
  }

  /**
   * Returns a SqlPart used to query on a table having a specific version
   *
   * <p>By default, will raise an exception {@link FeatureNotSupportedBySqlDialectException}
   *
   * @param tableQueryExpression the query expression to apply the filter on
   * @param aliasClause the alias clause of the table.
   * @param version Version of the table to refer to.
   * @return Sql code snippet to query the table as of the given version
   */
  default String tableNameWithVersionAndAlias(
      String tableQueryExpression, String aliasClause, final Integer version)
      throws FeatureNotSupportedBySqlDialectException {
    // The version is a boxed Integer. The default throws before reading any argument, so null is
    // never examined here.
    throw new FeatureNotSupportedBySqlDialectException(
        "This dialect does not support time-travel with timestamp versioning.");
  }

  /**
   * Escape an identifier, such as table or field names, to make it usable in the Sql dialect. For
   * instance, it may no longer be possible to use keyword as identifiers, without surrounding them
   * with delimiters.
   *
   * <p>This method should take care of case-sensitivity (see {@link #caseSensitiveIdentifier()} and
   * {@link #makeIdentifierCaseSensitive()}) and of adding delimiters to keywords (see {@link
   * #quoteIdentifier(String)}). You should override this method only in very special cases.
   *
   * <p><b>Beware:</b> Some identifiers are specific (such as field names being multiplication
   * expressions, or star-character {@code *}, which are used for the {@code COUNT} function), which
   * is why this method should always be used before appending any identifiers in a Sql query.
   *
   * @see #quoteIdentifier(String)
   * @see #quoteIdentifier(String, String)
   * @param identifier the raw value of a Sql identifier.
   * @return the escaped identifier.
   */
  default String sanitizeIdentifier(final String identifier) {
    // Only the identifier is passed, so overriding identifierQuote does not change the default
    // sanitizing.
    return DefaultSqlDialectImplementation.sanitizeIdentifier(identifier);
  }

  /**
   * Takes an identifier, an turns it into a quoted and escaped identifier, potentially making it
   * case-sensitive. Such query identifiers can be used in Sql query statements, and will lead the
   * Sql engine to interpret them as a simple name.
   *
   * <p>You might be looking for {@link #fullyQualifiedTableName(SqlTableId)} or {@link
   * #quoteIdentifier(String, String)}.
   *
   * @see #sanitizeIdentifier(String)
   * @see #quoteIdentifier(String, String)
   */
  default String quoteIdentifier(final String identifier) {
    // The quote comes from identifierQuote(), so a dialect that only changes its quote character
    // still quotes consistently.
    return DefaultSqlDialectImplementation.quoteIdentifier(identifier, identifierQuote());
  }

  /**
   * Takes a field and a table identifier, and turns them into a quoted, escaped identifier,
   * potentially making them case-sensitive. Such query identifiers can be used in Sql query
   * statements, and will lead the Sql engine to interpret them as a fully-qualified field.
   *
   * <p>You might be looking for {@link #quoteIdentifier(String)}.
   *
   * @see #sanitizeIdentifier(String)
   * @see #quoteIdentifier(String)
   */
  default String quoteIdentifier(final String table, final String field) {
    // Gets the same quote as the single-identifier variant. An overridden tableAndFieldSeparator
    // joins the separately quoted table and field.
    if (!DEFAULT_TABLE_AND_FIELD_SEPARATOR.equals(tableAndFieldSeparator())) {
      return quoteIdentifier(table) + tableAndFieldSeparator() + quoteIdentifier(field);
    }
    return DefaultSqlDialectImplementation.quoteIdentifier(
        table, field, identifierQuote());
  }

  /**
   * Generates an identifier for a table, which can be used in any Sql query to represent a
   * specific table name. The returned name can be fully-qualified if it does not belong to the
   * default schema or catalog, in which case it will feature the catalog name or schema name,
   * before the table name.
   *
   * <p>Additionally, the identifier will be quoted depending on the Sql dialect configuration.
   *
   * @see #sanitizeIdentifier(String)
   * @see #quoteIdentifier(String)
   * @see #quoteIdentifier(String, String)
   */
  default String fullyQualifiedTableName(final SqlTableId tableId) {
    // Used by every statement builder in this interface, so an override here changes all of them
    // at once.
    return DefaultSqlDialectImplementation.fullyQualifiedTableName(
        tableId, identifierQuote());
  }

  /**
   * Generates an identifier that can be used in queries using the {@code LIKE} operator, matching
   * all the table/field composition corresponding to the given identifier.
   *
   * <p><b>Be careful:</b> This does not cover the {@link #sanitizeIdentifier(String) sanitization}
   * of string identifiers yet.
   *
   * @param identifier the identifier to convert into a {@code LIKE} pattern
   * @return A pattern to use with the {@code LIKE} operator, in place of the operand
   */
  default String identifierAsPattern(final String identifier) {
    // Receives neither the quote nor the wildcard list, so it ignores overrides of identifierQuote
    // and getLikeWildcardCharacters.
    return DefaultSqlDialectImplementation.identifierAsPattern(identifier);
  }
}
