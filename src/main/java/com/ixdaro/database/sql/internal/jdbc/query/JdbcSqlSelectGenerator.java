/*
 * Produces select queries with positional parameters for JDBC databases. The constructor builds a
 * join compiler and a condition compiler from the flavor's dialect; the condition compiler also
 * gets the base table name and the schema. It passes both, with the optional time-travel
 * information, to the parent generator. buildQuery turns each compiled SQL fragment, with its tags
 * and optional timeout, into an executable query.
 */
package com.ixdaro.database.sql.internal.jdbc.query;

import com.ixdaro.database.sql.internal.query.ASqlSelectGenerator;
import com.ixdaro.database.sql.internal.query.ExecutableQueryWithPositionalParameters;
import com.ixdaro.database.sql.internal.query.ISqlFlavor;
import com.ixdaro.database.sql.internal.query.SqlConditionCompiler;
import com.ixdaro.database.sql.internal.query.SqlJoinCompiler;
import com.ixdaro.database.sql.internal.query.model.SqlFragment;
import com.ixdaro.database.sql.internal.query.timetravel.ITimeTravelInformation;
import com.ixdaro.database.sql.internal.schema.SqlDataSchema;

import jakarta.annotation.Nullable;

import java.time.Duration;
import java.util.Map;

/**
 * Writes the queries of a JDBC database, with positional parameters.
 */
public class JdbcSqlSelectGenerator extends ASqlSelectGenerator<ExecutableQueryWithPositionalParameters> {

  public JdbcSqlSelectGenerator(
      final ISqlFlavor sqlFlavor,
      final SqlDataSchema schema,
      final String baseTableName,
      @Nullable final ITimeTravelInformation timeTravelInformation) {
    super(
        sqlFlavor,
        new SqlJoinCompiler(sqlFlavor.sqlDialect()),
        new SqlConditionCompiler(sqlFlavor.sqlDialect(), baseTableName, schema),
        timeTravelInformation);
  }

  @Override
  protected ExecutableQueryWithPositionalParameters buildQuery(
      final SqlFragment sqlFragment, final Map<String, String> tags, @Nullable final Duration timeout) {
    // The dialect used here is the field inherited from the parent generator, not one stored in
    // this class.
    return ExecutableQueryWithPositionalParameters.from(sqlDialect, sqlFragment, tags, timeout);
  }
}
