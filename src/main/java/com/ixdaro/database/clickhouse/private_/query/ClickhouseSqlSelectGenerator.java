/*
 * Builds ClickHouse select queries. The constructor wires the flavor's dialect into a join
 * compiler and a condition compiler, which also knows the base table and schema, and hands them
 * with optional time-travel information to the generic generator. That generator produces a
 * SqlFragment, and buildQuery packages it as a query with named parameters.
 */
package com.ixdaro.database.clickhouse.private_.query;

import com.ixdaro.database.sql.internal.query.ASqlSelectGenerator;
import com.ixdaro.database.sql.internal.query.ExecutableQueryWithNamedParameters;
import com.ixdaro.database.sql.internal.query.SqlConditionCompiler;
import com.ixdaro.database.sql.internal.query.SqlJoinCompiler;
import com.ixdaro.database.sql.internal.query.model.SqlFragment;
import com.ixdaro.database.sql.internal.query.timetravel.ITimeTravelInformation;
import com.ixdaro.database.sql.internal.schema.SqlDataSchema;

import jakarta.annotation.Nullable;

import java.time.Duration;
import java.util.Map;

/**
 * Generator of {@link ExecutableQueryWithNamedParameters} for selections on a ClickHouse database table.
 *
 * @see ASqlSelectGenerator
 */
public class ClickhouseSqlSelectGenerator extends ASqlSelectGenerator<ExecutableQueryWithNamedParameters> {

    public ClickhouseSqlSelectGenerator(
            ClickhouseSqlFlavor sqlFlavor,
            SqlDataSchema databaseSchema,
            String baseTableName,
            @Nullable ITimeTravelInformation timeTravelInformation) {
        // Both compilers receive the flavor's own dialect instance, so identifier quoting and
        // {name:Type} parameter syntax match across joins, conditions and the final query.
        super(
                sqlFlavor,
                new SqlJoinCompiler(sqlFlavor.sqlDialect()),
                new SqlConditionCompiler(sqlFlavor.sqlDialect(), baseTableName, databaseSchema),
                timeTravelInformation);
    }

    @Override
    protected ExecutableQueryWithNamedParameters buildQuery(SqlFragment sqlFragment, Map<String, String> tags, @Nullable Duration timeout) {
        // Uses the dialect held by the base generator; tags pass through as given, and timeout may
        // be null.
        return ExecutableQueryWithNamedParameters.from(sqlDialect, sqlFragment, tags, timeout);
    }
}
