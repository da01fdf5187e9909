/*
 * Specializes the generic select generator to produce executable queries that use named
 * parameters. The constructor builds a join compiler and a condition compiler from the flavor's
 * dialect and hands them, with the time-travel information, to ASqlSelectGenerator. When the base
 * class calls buildQuery, the compiled fragment is packaged with tags and timeout.
 */
package com.ixdaro.database.bigquery.private_.query;

import com.ixdaro.database.sql.internal.query.ASqlSelectGenerator;
import com.ixdaro.database.sql.internal.query.ExecutableQueryWithNamedParameters;
import com.ixdaro.database.sql.internal.query.ISqlFlavor;
import com.ixdaro.database.sql.internal.query.SqlConditionCompiler;
import com.ixdaro.database.sql.internal.query.SqlJoinCompiler;
import com.ixdaro.database.sql.internal.query.model.SqlFragment;
import com.ixdaro.database.sql.internal.query.timetravel.ITimeTravelInformation;
import com.ixdaro.database.sql.internal.schema.SqlDataSchema;

import java.time.Duration;
import java.util.Map;

import org.jspecify.annotations.Nullable;

public class BigquerySqlSelectGenerator
        extends ASqlSelectGenerator<ExecutableQueryWithNamedParameters> {

    public BigquerySqlSelectGenerator(
            final ISqlFlavor sqlFlavor,
            final SqlDataSchema databaseSchema,
            final String baseTableName,
            final ITimeTravelInformation timeTravelInformation) {
        // Both compilers use the flavor's dialect, so quoting and parameter syntax match. Only the
        // condition compiler needs the base table name and schema.
        super(
                sqlFlavor,
                new SqlJoinCompiler(sqlFlavor.sqlDialect()),
                new SqlConditionCompiler(sqlFlavor.sqlDialect(), baseTableName, databaseSchema),
                timeTravelInformation);
    }
    @Override
    protected ExecutableQueryWithNamedParameters buildQuery(
            SqlFragment sqlFragment, Map<String, String> tags, @Nullable Duration timeout) {
        // Uses the dialect field inherited from the base class, passing tags and timeout through
        // unchanged.
        return ExecutableQueryWithNamedParameters.from(this.sqlDialect, sqlFragment, tags, timeout);
    }
}
