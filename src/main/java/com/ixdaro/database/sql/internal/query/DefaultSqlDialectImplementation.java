/*
 * Builds the standard SQL pieces that dialects can reuse. Expressions are returned as lists of
 * parts, where text is mixed with placeholders, so a shape can be written before its columns are
 * known and resolved later with toSql. Table statements, literals and identifiers are returned
 * directly as strings. Composite helpers take callbacks, such as an if builder or a log writer, so
 * a dialect can replace one piece and keep the rest.
 */
package com.ixdaro.database.sql.internal.query;

import com.ixdaro.database.sql.api.query.ISqlPart;
import com.ixdaro.database.sql.api.query.SqlPartPlaceholder;
import com.ixdaro.database.sql.api.query.SqlPartString;
import com.ixdaro.database.sql.api.schema.SqlTableId;
import com.ixdaro.tech.core.api.util.IPair;

import jakarta.annotation.Nullable;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * Standard SQL used by the default methods of the SQL dialects.
 */
public final class DefaultSqlDialectImplementation {

  private DefaultSqlDialectImplementation() {}

  /** Builds a conditional expression from a condition and two branches. */
  @FunctionalInterface
  public interface IIfExpressionBuilder {
    /**
     * Receives the condition and both branches as parts and returns the whole conditional, so each
     * dialect can choose its own IF or CASE form.
     */
    List<ISqlPart> build(List<ISqlPart> condition, List<ISqlPart> ifTrue, List<ISqlPart> ifFalse);
  }

  private static SqlPartString s(final String text) {
    return new SqlPartString(text);
  }

  /**
   * Writes the shape NAME(column), which LN, ABS and several aggregations reuse.
   */
  private static List<ISqlPart> function(final String name, final SqlPartPlaceholder column) {
    return List.of(s(name + "("), column, s(")"));
  }

  // ---------------------------------------------------------------- functions

  public static List<ISqlPart> nullIfFunction(
      final SqlPartPlaceholder column, final SqlPartPlaceholder expression) {
    return List.of(s("NULLIF("), column, s(", "), expression, s(")"));
  }

  public static List<ISqlPart> castFunction(final SqlPartPlaceholder expression, final String type) {
    return List.of(s("CAST("), expression, s(" AS " + type + ")"));
  }

  public static List<ISqlPart> isNotDistinctFrom(
      final SqlPartPlaceholder column1, final SqlPartPlaceholder column2) {
    // Unlike =, this comparison treats two nulls as equal, and a null against a value as not
    // equal.
    return List.of(column1, s(" IS NOT DISTINCT FROM "), column2);
  }

  /**
   * Writes COALESCE(a, b, c), with a comma only between columns; the value is the first of them
   * that is not null.
   */
  public static List<ISqlPart> coalesceFunction(final SqlPartPlaceholder... columns) {
    final List<ISqlPart> parts = new ArrayList<>();
    parts.add(s("COALESCE("));
    for (int i = 0; i < columns.length; i++) {
      if (i > 0) {
        parts.add(s(", "));
      }
      parts.add(columns[i]);
    }
    parts.add(s(")"));
    return parts;
  }

  public static List<ISqlPart> positivePartFunction(final SqlPartPlaceholder column) {
    // The placeholder appears twice, so it is resolved twice. For example, -3 gives 0 and 5 gives
    // 5.
    return List.of(s("CASE WHEN "), column, s(" > 0 THEN "), column, s(" ELSE 0 END"));
  }

  public static List<ISqlPart> negativePartFunction(final SqlPartPlaceholder column) {
    return List.of(s("CASE WHEN "), column, s(" < 0 THEN "), column, s(" ELSE 0 END"));
  }

  public static List<ISqlPart> absFunction(final SqlPartPlaceholder column) {
    return function("ABS", column);
  }

  public static List<ISqlPart> squareFunction(final SqlPartPlaceholder column) {
    // The parentheses keep the square as one unit when it is placed inside a larger expression.
    return List.of(s("("), column, s(" * "), column, s(")"));
  }

  public static List<ISqlPart> logFunction(final SqlPartPlaceholder column) {
    return function("LN", column);
  }

  public static List<ISqlPart> isNull(final SqlPartPlaceholder field) {
    return List.of(field, s(" IS NULL"));
  }

  public static List<ISqlPart> isNotNull(final SqlPartPlaceholder field) {
    return List.of(field, s(" IS NOT NULL"));
  }

  /**
   * @return a LIKE pattern matching the values that contain the operand, its wildcard characters
   *     escaped with the escape string
   */
  public static String buildLikePatternToContainOperand(
      final Object operand, final List<String> wildcardCharacters, final String escape) {
    // The escape is doubled first, so the escapes added for wildcards are not doubled again. With
    // the escape \ and the wildcards % and _, the operand 5%_a becomes %5\%\_a%, which matches
    // values that contain 5%_a literally.
    String escaped = operand.toString().replace(escape, escape + escape);
    for (final String wildcard : wildcardCharacters) {
      escaped = escaped.replace(wildcard, escape + wildcard);
    }
    return "%" + escaped + "%";
  }

  public static List<ISqlPart> ifExpression(
      final String ifFunction,
      final List<ISqlPart> condition,
      final List<ISqlPart> ifTrue,
      final List<ISqlPart> ifFalse) {
    // ifFunction is written as given and must include its opening parenthesis, since only the
    // closing one is added. For example, IF( gives IF(cond, a, b).
    final List<ISqlPart> parts = new ArrayList<>();
    parts.add(s(ifFunction));
    parts.addAll(condition);
    parts.add(s(", "));
    parts.addAll(ifTrue);
    parts.add(s(", "));
    parts.addAll(ifFalse);
    parts.add(s(")"));
    return parts;
  }

  public static List<ISqlPart> changeEmptyArrayToNull(
      final SqlPartPlaceholder inputArray, final String emptyArray) {
    // emptyArray is the dialect's SQL text for an empty array; an input equal to it becomes NULL.
    return List.of(s("NULLIF("), inputArray, s(", " + emptyArray + ")"));
  }

  // ---------------------------------------------------------------- aggregations

  public static List<ISqlPart> sumFunction(final SqlPartPlaceholder column) {
    return function("SUM", column);
  }

  /**
   * Multiplies the columns row by row inside a single SUM. For example, price and quantity give
   * SUM(price * quantity).
   */
  public static List<ISqlPart> sumProductFunction(final List<SqlPartPlaceholder> columnList) {
    final List<ISqlPart> parts = new ArrayList<>();
    parts.add(s("SUM("));
    for (int i = 0; i < columnList.size(); i++) {
      if (i > 0) {
        parts.add(s(" * "));
      }
      parts.add(columnList.get(i));
    }
    parts.add(s(")"));
    return parts;
  }

  /** Product of positive values, as the exponential of the sum of their logarithms. */
  public static List<ISqlPart> productFunction(
      final SqlPartPlaceholder column,
      final Function<SqlPartPlaceholder, List<ISqlPart>> logFunction) {
    // Uses exp(sum of ln x) = product of x. For example, 2 and 3 give exp(ln 2 + ln 3) = 6. The
    // log writer is a parameter, so a dialect can supply its own function name.
    final List<ISqlPart> parts = new ArrayList<>();
    parts.add(s("EXP(SUM("));
    parts.addAll(logFunction.apply(column));
    parts.add(s("))"));
    return parts;
  }

  public static List<ISqlPart> minFunction(final SqlPartPlaceholder column) {
    return function("MIN", column);
  }

  public static List<ISqlPart> maxFunction(final SqlPartPlaceholder column) {
    return function("MAX", column);
  }

  public static List<ISqlPart> countRowsFunction() {
    return List.of(s("COUNT(*)"));
  }

  /**
   * Unlike COUNT(*), this counts only the rows where the column is not null.
   */
  public static List<ISqlPart> countFunction(final SqlPartPlaceholder column) {
    return function("COUNT", column);
  }

  public static List<ISqlPart> approxCountDistinctFunction(
      final List<SqlPartPlaceholder> columnList) {
    final List<ISqlPart> parts = new ArrayList<>();
    parts.add(s("APPROX_COUNT_DISTINCT("));
    for (int i = 0; i < columnList.size(); i++) {
      if (i > 0) {
        parts.add(s(", "));
      }
      parts.add(columnList.get(i));
    }
    parts.add(s(")"));
    return parts;
  }

  public static List<ISqlPart> distinctValuesFunction(final SqlPartPlaceholder column) {
    // Collects each distinct value of the group once, into one array.
    return List.of(s("ARRAY_AGG(DISTINCT "), column, s(")"));
  }

  public static List<ISqlPart> countDistinctValuesFunction(final SqlPartPlaceholder column) {
    return List.of(s("COUNT(DISTINCT "), column, s(")"));
  }

  /** The value shared by all rows, or null when the rows hold different values. */
  public static List<ISqlPart> singleValueFunction(
      final SqlPartPlaceholder column, final IIfExpressionBuilder ifExpression) {
    // MIN = MAX holds when all non-null values are equal. Values 4 and 4 give 4, and 4 and 7 give
    // NULL. MIN and MAX skip nulls, so 4 and null also give 4.
    final List<ISqlPart> condition = new ArrayList<>(minFunction(column));
    condition.add(s(" = "));
    condition.addAll(maxFunction(column));
    return ifExpression.build(condition, minFunction(column), List.of(s("NULL")));
  }

  public static List<ISqlPart> varPopFunction(final SqlPartPlaceholder column) {
    return function("VAR_POP", column);
  }

  // ---------------------------------------------------------------- types and literals

  public static String addNullabilityToType(final String rawType, final boolean isNullable) {
    // A nullable type is left as written; otherwise, for example, INT becomes INT NOT NULL.
    return isNullable ? rawType : rawType + " NOT NULL";
  }

  public static String arrayType(final boolean isNullable) {
    return addNullabilityToType("ARRAY", isNullable);
  }

  /**
   * Writes a literal: null, booleans, numbers, quoted strings and temporal values, and arrays or
   * collections of them.
   */
  public static String serializeLiteral(
      @Nullable final Object literal,
      final Supplier<String> nullKeyword,
      final Supplier<String> trueKeyword,
      final Supplier<String> falseKeyword,
      final Supplier<String> arrayDelimiter,
      final Supplier<String> arrayStart,
      final Supplier<String> arrayEnd,
      final Supplier<String> quote) {
    // Carries every dialect setting along, so nested collections and arrays are written with the
    // same rules.
    final Function<Object, String> recursive =
        o ->
            serializeLiteral(
                o,
                nullKeyword,
                trueKeyword,
                falseKeyword,
                arrayDelimiter,
                arrayStart,
                arrayEnd,
                quote);
    if (literal == null) {
      return nullKeyword.get();
    } else if (literal instanceof Boolean b) {
      return b ? trueKeyword.get() : falseKeyword.get();
    } else if (literal instanceof Number) {
      // Numbers use Java's toString. For example, the double 1e10 is written 1.0E10.
      return literal.toString();
    } else if (literal instanceof Collection<?> collection) {
      // Writes the start text, then each item serialized recursively and joined by the delimiter,
      // then the end text. With [, ", " and ], the list 1, null gives [1, followed by the null
      // keyword and ].
      return collection.stream()
          .map(recursive)
          .collect(Collectors.joining(arrayDelimiter.get(), arrayStart.get(), arrayEnd.get()));
    } else if (literal.getClass().isArray()) {
      // Arrays, primitive ones included, are read through reflection into a list and then written
      // as a collection.
      final int length = java.lang.reflect.Array.getLength(literal);
      final List<Object> values = new ArrayList<>(length);
      for (int i = 0; i < length; i++) {
        values.add(java.lang.reflect.Array.get(literal, i));
      }
      return recursive.apply(values);
    } else if (literal instanceof LocalDate
        || literal instanceof LocalDateTime
        || literal instanceof LocalTime
        || literal instanceof Instant
        || literal instanceof ZonedDateTime
        || literal instanceof CharSequence
        || literal instanceof Character) {
      // Each quote inside the text is doubled: with ' as the quote, it's becomes 'it''s'. Temporal
      // values use their ISO toString.
      final String q = quote.get();
      return q + literal.toString().replace(q, q + q) + q;
    }
    // Any other object is quoted in the same way, from its toString.
    return quote.get() + literal.toString().replace(quote.get(), quote.get() + quote.get()) + quote.get();
  }

  // ---------------------------------------------------------------- tables

  public static String createTableQuery(
      final String fullyQualifiedTableName,
      final List<IPair<String, String>> schema,
      final Function<String, String> quoteIdentifier) {
    // Column names are quoted through the callback and types are written as given. With a
    // double-quote quoter, the pair id and INT gives "id" INT.
    return "CREATE TABLE "
        + fullyQualifiedTableName
        + " ("
        + schema.stream()
            .map(p -> quoteIdentifier.apply(p.getLeft()) + " " + p.getRight())
            .collect(Collectors.joining(", "))
        + ")";
  }

  public static String cloneTableQuery(final String sourceTable, final String destTable) {
    return "CREATE TABLE " + destTable + " AS SELECT * FROM " + sourceTable;
  }

  public static String safeDropTableQuery(final String table) {
    return "DROP TABLE IF EXISTS " + table;
  }

  public static String insertSelectQueryInto(final String table, final String selectClause) {
    return "INSERT INTO " + table + " " + selectClause;
  }

  public static String insertSingleRowInto(
      final String table, final List<Object> expressionList, final Function<Object, String> serializer) {
    // A single row is written as a multi-row insert that holds one row.
    return insertMultipleRowsInto(table, List.of(expressionList), serializer);
  }

  public static String insertMultipleRowsInto(
      final String table, final List<List<Object>> rows, final Function<Object, String> serializer) {
    // Each row becomes a parenthesized, comma-separated list of serialized values, and the rows
    // are separated by commas. The rows 1, 'a' and 2, 'b' give VALUES (1, 'a'), (2, 'b').
    return "INSERT INTO "
        + table
        + " VALUES "
        + rows.stream()
            .map(r -> r.stream().map(serializer).collect(Collectors.joining(", ", "(", ")")))
            .collect(Collectors.joining(", "));
  }

  public static String deleteRowsWhere(final String table, final String condition) {
    return "DELETE FROM " + table + " WHERE " + condition;
  }

  public static String updateRowsWhere(
      final String table,
      final String updates,
      final String where,
      final String updateStatement,
      final String fieldSectionDelimiter) {
    // No space is added after updateStatement or fieldSectionDelimiter, so they must bring their
    // own spacing, for example UPDATE followed by a space.
    return updateStatement + table + " " + fieldSectionDelimiter + updates + " WHERE " + where;
  }

  /** Replaces every character that is not a letter, a digit or '_' by '_'. */
  public static String sanitizeIdentifier(final String identifier) {
    // For example, my-table.1 becomes my_table_1.
    return identifier.replaceAll("[^A-Za-z0-9_]", "_");
  }

  public static String quoteIdentifier(final String identifier, final String quote) {
    // Each quote inside the identifier is doubled. With a double quote, a"b becomes "a""b".
    return quote + identifier.replace(quote, quote + quote) + quote;
  }

  public static String quoteIdentifier(final String table, final String field, final String quote) {
    return quoteIdentifier(table, quote) + "." + quoteIdentifier(field, quote);
  }

  /**
   * The catalog and the schema are written only when they are not null. Schema s and table t give
   * "s"."t".
   */
  public static String fullyQualifiedTableName(final SqlTableId tableId, final String quote) {
    final StringBuilder builder = new StringBuilder();
    if (tableId.getCatalogName() != null) {
      builder.append(quoteIdentifier(tableId.getCatalogName(), quote)).append('.');
    }
    if (tableId.getSchemaName() != null) {
      builder.append(quoteIdentifier(tableId.getSchemaName(), quote)).append('.');
    }
    return builder.append(quoteIdentifier(tableId.getTableName(), quote)).toString();
  }

  /** Escapes the JDBC metadata pattern characters of an identifier. */
  public static String identifierAsPattern(final String identifier) {
    // The backslash is escaped first, so the backslashes added for _ and % are not doubled. For
    // example, my_table becomes my\_table.
    return identifier.replace("\\", "\\\\").replace("_", "\\_").replace("%", "\\%");
  }

  /**
   * Writes SQL parts, each placeholder replaced by its resolution.
   */
  public static String toSql(
      final List<? extends ISqlPart> parts, final Function<SqlPartPlaceholder, String> resolver) {
    final StringBuilder builder = new StringBuilder();
    for (final ISqlPart part : parts) {
      // Each part writes its own text through its toSql, given the resolver for placeholders.
      builder.append(part.toSql(resolver));
    }
    return builder.toString();
  }
}
