/*
 * Assembles a Dremio SqlDialect from five nested implementations, one each for keywords, types,
 * functions, aggregations and table naming, handed to the SqlDialect builder. Each nested class
 * overrides only the methods where Dremio differs, so every other interface method keeps its
 * default behaviour. Features Dremio lacks are reported by throwing
 * FeatureNotSupportedBySqlDialectException or TypeNotSupportedBySqlDialectException when they are
 * asked for. None of the classes hold state, and each call to sqlDialect builds fresh instances.
 */
package com.ixdaro.database.jdbcdremio.internal;

import com.ixdaro.database.jdbc.api.ISqlDialectForAggregationFunctions;
import com.ixdaro.database.jdbc.api.ISqlDialectForFunctions;
import com.ixdaro.database.jdbc.api.ISqlDialectForKeywords;
import com.ixdaro.database.jdbc.api.ISqlDialectForTableManagement;
import com.ixdaro.database.jdbc.api.ISqlDialectForTypes;
import com.ixdaro.database.jdbc.api.SqlDialect;
import com.ixdaro.database.sql.api.query.FeatureNotSupportedBySqlDialectException;
import com.ixdaro.database.sql.api.query.ISqlPart;
import com.ixdaro.database.sql.api.query.SqlDialectValues;
import com.ixdaro.database.sql.api.query.SqlPartPlaceholder;
import com.ixdaro.database.sql.api.query.SqlPartString;
import com.ixdaro.database.sql.api.query.TypeNotSupportedBySqlDialectException;
import com.ixdaro.database.sql.api.schema.SqlTableId;
import com.ixdaro.tech.chunks.api.types.ContentType;

import jakarta.annotation.Nullable;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

public class DremioSqlDialect {

  /**
   * The private constructor prevents instantiation; the class only holds the static factory and
   * the nested classes.
   */
  private DremioSqlDialect() {};

  public static SqlDialect sqlDialect() {
    return SqlDialect.builder()
        .keywords(new DremioSqlDialectForKeywords())
        .types(new DremioSqlDialectForTypes())
        .functions(new DremioSqlDialectForFunctions())
        .aggregations(new DremioSqlDialectForAggregations())
        .tables(new DremioSqlDialectForTables())
        .build();
  }

  private static class DremioSqlDialectForKeywords implements ISqlDialectForKeywords {

    @Override
    public SqlDialectValues.LiteralParameterType literalParameterType() {
      // Reports that this dialect cannot pass literals as parameters.
      return SqlDialectValues.LiteralParameterType.NOT_SUPPORTED;
    }
  }

  private static class DremioSqlDialectForTypes implements ISqlDialectForTypes {
    private static final String STRING_TYPE = "VARCHAR";
    private static final String INSTANT_TYPE = "TIMESTAMP";

    private static final String TO_DATE = "TO_DATE(";
    private static final String TO_TIME = "TO_TIME(";
    private static final String TO_TIMESTAMP = "TO_TIMESTAMP(";

    @Override
    public String stringType() {
      return STRING_TYPE;
    }

    @Override
    public String instantType() {
      return INSTANT_TYPE;
    }

    /**
     * LocalDateTime columns cannot be declared, although serializeLiteral below still turns
     * LocalDateTime values into UTC timestamps.
     */
    @Override
    public String localDateTimeType() {
      throw new TypeNotSupportedBySqlDialectException("Dremio does not support local date time.");
    }

    @Override
    public String zonedDateTimeType() {
      throw new TypeNotSupportedBySqlDialectException("Dremio does not support zoned date time.");
    }

    @Override
    public boolean accurateFieldNullabilityInQueryResult() {
      return false;
    }

    /**
     * Only LocalDate, LocalTime, LocalDateTime and Instant values get Dremio conversion calls. Any
     * other value, including null, goes to the interface default.
     */
    @Override
    public String serializeLiteral(@Nullable Object literal) {
      if (literal instanceof LocalDate localDate) {
        // Wraps the quoted ISO date text in TO_DATE together with an explicit format pattern.
        return TO_DATE
            + literalQuote()
            + localDate.format(DateTimeFormatter.ISO_LOCAL_DATE)
            + literalQuote()
            + ", 'yyyy-MM-DD')";
      } else if (literal instanceof LocalTime localTime) {
        // Wraps the quoted ISO time text in TO_TIME with an hour-minute-second pattern.
        return TO_TIME
            + literalQuote()
            + localTime.format(DateTimeFormatter.ISO_LOCAL_TIME)
            + literalQuote()
            + ", 'HH24:MI:SS')";
      } else if (literal instanceof LocalDateTime localDateTime) {
        // Timestamps are written as epoch seconds
        return TO_TIMESTAMP + localDateTime.toInstant(java.time.ZoneOffset.UTC).toEpochMilli() / 1000 + ")";
      } else if (literal instanceof Instant instant) {
        // Integer division truncates the milliseconds, so 1500 ms gives TO_TIMESTAMP(1) and
        // sub-second precision is lost. The LocalDateTime branch above does the same after reading
        // its value as UTC.
        return TO_TIMESTAMP + instant.toEpochMilli() / 1000 + ")";
      }

      return ISqlDialectForTypes.super.serializeLiteral(literal);
    }

    @Override
    public boolean supportsMultiRowsVectors() {
      // Reports that multi-row vectors are not supported.
      return false;
    }
  }

  private static class DremioSqlDialectForTables implements ISqlDialectForTableManagement {

    @Override
    public String fullyQualifiedTableName(SqlTableId sqlTableId) {
      // Each part is quoted separately and joined with a dot. For example, schema s and table t
      // give quoteIdentifier(s) + "." + quoteIdentifier(t), while a null schema yields only the
      // quoted table name.
      final StringBuilder builder = new StringBuilder();
      if (sqlTableId.getSchemaName() != null) {
        builder.append(quoteIdentifier(sqlTableId.getSchemaName())).append(".");
      }
      builder.append(quoteIdentifier(sqlTableId.getTableName()));
      return builder.toString();
    }
  }

  private static class DremioSqlDialectForFunctions implements ISqlDialectForFunctions {

    @Override
    public String ifFunction() {
      // Throws instead of returning a function name; ifExpression below expresses the same logic
      // as a CASE expression.
      throw new FeatureNotSupportedBySqlDialectException("There is no IF function in Dremio");
    }

    @Override
    public List<ISqlPart> ifExpression(
        List<ISqlPart> condition, List<ISqlPart> trueBranch, List<ISqlPart> falseBranch) {
      // Concatenates the parts in order into CASE WHEN condition THEN trueBranch ELSE falseBranch
      // END. The input lists are read, not modified.
      final List<ISqlPart> result = new ArrayList<>();
      result.add(new SqlPartString("CASE WHEN "));
      result.addAll(condition);
      result.add(new SqlPartString(" THEN "));
      result.addAll(trueBranch);
      result.add(new SqlPartString(" ELSE "));
      result.addAll(falseBranch);
      result.add(new SqlPartString(" END"));
      return result;
    }
  }

  private static class DremioSqlDialectForAggregations
      implements ISqlDialectForAggregationFunctions {

    @Override
    public List<ISqlPart> generateArrayAgg(
        SqlPartPlaceholder indexColumn,
        SqlPartPlaceholder valueColumn,
        ContentType resultVectorType)
        throws FeatureNotSupportedBySqlDialectException {
      // Array aggregation has no Dremio form here, so every request for it fails.
      throw new FeatureNotSupportedBySqlDialectException("Dremio is not able to do this");
    }
  }
}
