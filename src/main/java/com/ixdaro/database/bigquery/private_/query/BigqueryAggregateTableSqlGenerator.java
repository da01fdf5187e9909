package com.ixdaro.database.bigquery.private_.query;

import com.ixdaro.database.bigquery.private_.BigqueryDataVersion;
import com.ixdaro.database.internal.query.resolution.UnifiedApiQuery;
import com.ixdaro.database.sql.internal.query.AAggregateTableSqlGenerator;
import com.ixdaro.database.sql.internal.query.ComputedQueryWithNamedParameters;
import com.ixdaro.database.sql.internal.query.ExecutableQueryWithNamedParameters;
import com.ixdaro.database.sql.internal.query.TableManagementSqlGenerator;

import java.util.Map;
import java.util.regex.Matcher;

public class BigqueryAggregateTableSqlGenerator
        extends AAggregateTableSqlGenerator<BigqueryDataVersion, ComputedQueryWithNamedParameters> {

    public BigqueryAggregateTableSqlGenerator(final BigqueryDataVersion version) {
        super(version, new TableManagementSqlGenerator(version.getConfiguration().getSqlFlavor().sqlDialect()));
    }

    @Override
    protected ComputedQueryWithNamedParameters computeQuery(final UnifiedApiQuery apiQuery) {
        final var computer = BigqueryQueryComputer.buildComputer(this.version, apiQuery, /*shouldExecute*/ true);
        // The cast assumes compute() returns a ComputedQueryWithNamedParameters; any other type
        // throws ClassCastException.
        return computer.compute();
    }

    @Override
    protected String replaceParameters(final ComputedQueryWithNamedParameters computedQuery) {
        final ExecutableQueryWithNamedParameters query =
                computedQuery.getQuery();
        String sql = query.getSql();
        // Parameters are inlined one at a time. Thanks to the digit lookahead, the order does not
        // matter between names where one is a prefix of another.
        for (final var parameter : query.getParameters().entrySet()) {
            sql = replaceParameter(sql, parameter.getKey(), parameter.getValue());
        }
        return sql;
    }

    /**
     * Replaces the first occurrence of the given named parameter in the SQL string
     * by the serialized literal of its value.
     *
     * @param sql        the SQL string containing parameters
     * @param paramName  the parameter name
     * @param paramValue the parameter value that should be replacing in the sql
     * @return A new sql string containing the given param value in place of the named parameter.
     */
    static String replaceParameter(final String sql, final String paramName, final Object paramValue) {
        // The (?!\d) lookahead keeps a name from matching the start of a longer numbered one:
        // replacing p1 leaves prefix+p10 intact. replaceFirst substitutes only the first
        // occurrence.
        String namedParamRegex = BigquerySqlDialect.INSTANCE.namedParameterPrefix() + paramName + "(?!\\d)";
        // The literal is used verbatim, so '$' and '\' must not be read as group references.
        return sql.replaceFirst(namedParamRegex,
                Matcher.quoteReplacement(BigquerySqlDialect.INSTANCE.serializeLiteral(paramValue)));
    }
}
