/*
 * Pairs the aggregation and re-aggregation function maps, kept by ASqlFlavor, with a
 * caller-supplied dialect. It also turns a custom reader description into a factory that builds
 * the matching reader once Arrow FieldVector columns are available. The description's input type
 * selects one of four reader classes (int, long, double or object). Each reader receives the
 * vectors, the default value and the description's function, which is adapted through the base
 * class's cast helpers. Returning a lambda defers reader construction until a response's vectors
 * exist.
 */
package com.ixdaro.database.bigquery.private_.query;

import com.ixdaro.database.bigquery.internal.reader.CustomReaderFromDouble;
import com.ixdaro.database.bigquery.internal.reader.CustomReaderFromInt;
import com.ixdaro.database.bigquery.internal.reader.CustomReaderFromLong;
import com.ixdaro.database.bigquery.internal.reader.CustomReaderFromObject;
import com.ixdaro.database.sql.internal.agg.function.ISqlAggregationFunction;
import com.ixdaro.database.sql.internal.query.ASqlFlavor;
import com.ixdaro.database.sql.internal.query.ISqlDialect;
import com.ixdaro.database.sql.internal.readers.IResponseReaderCreator;
import com.ixdaro.database.sql.internal.reagg.ISqlReAggregationFunction;
import com.ixdaro.database.sql.internal.schema.descriptions.InternalCustomReaderDescription;

import java.util.List;
import java.util.Map;

import org.apache.arrow.vector.FieldVector;
import org.jspecify.annotations.Nullable;

public class BigquerySqlFlavor extends ASqlFlavor {

    /**
     * Taken from the constructor rather than fixed to BigquerySqlDialect.INSTANCE, so any
     * ISqlDialect can be plugged in.
     */
    private final ISqlDialect sqlDialect;

    /**
     * @param aggregationFunctionMap Maps the scoring name of aggregation functions to their {@link
     *                               ISqlAggregationFunction implementations}.
     * @param reAggregationFunctionMap Maps the scoring name of re-aggregation functions to their {@link
     *                                 ISqlReAggregationFunction implementations}.
     * @param sqlDialect The SQL dialect use by the database.
     */
    public BigquerySqlFlavor(
            final Map<String, ISqlAggregationFunction> aggregationFunctionMap,
            final Map<String, ISqlReAggregationFunction> reAggregationFunctionMap,
            final ISqlDialect sqlDialect) {
        // The base class keeps both function maps, keyed by scoring name.
        super(aggregationFunctionMap, reAggregationFunctionMap);
        this.sqlDialect = sqlDialect;
    }

    @Override
    public ISqlDialect sqlDialect() {
        return this.sqlDialect;
    }

    @Override
    public @Nullable IResponseReaderCreator<List<FieldVector>> toResponseReaderCreator(
            final @Nullable InternalCustomReaderDescription<?> customReaderDescription,
            final @Nullable Object defaultValue,
            final @Nullable String fieldName) {
        // A missing description yields a null creator, meaning no custom reader applies.
        if (customReaderDescription == null) {
            return null;
        }
        // As a switch expression without a default, this must cover every reader input type, so a
        // new type needs its own case here. The description getter runs inside each lambda, once
        // per creator invocation.
        return switch (customReaderDescription.getReaderInputType()) {
            case INTEGER -> (final List<FieldVector> vectors) ->
                    new CustomReaderFromInt<>(
                            vectors,
                            defaultValue,
                            castIntReader(customReaderDescription.getIntReader()));
            case LONG -> (final List<FieldVector> vectors) ->
                    new CustomReaderFromLong<>(
                            vectors,
                            defaultValue,
                            castLongReader(customReaderDescription.getLongReader()));
            case DOUBLE -> (final List<FieldVector> vectors) ->
                    new CustomReaderFromDouble<>(
                            vectors,
                            defaultValue,
                            castDoubleReader(customReaderDescription.getDoubleReader()));
            case OBJECT -> (final List<FieldVector> vectors) ->
                    new CustomReaderFromObject<>(
                            vectors,
                            defaultValue,
                            castObjectReader(customReaderDescription.getObjectFunction()));
        };
    }
}
