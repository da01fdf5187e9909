package com.ixdaro.database.clickhouse.private_.query;

import com.ixdaro.database.clickhouse.internal.query.reader.ASingleColumnReader;
import com.ixdaro.database.sql.internal.agg.function.ISqlAggregationFunction;
import com.ixdaro.database.sql.internal.query.ASqlFlavor;
import com.ixdaro.database.sql.internal.readers.IResponseReaderCreator;
import com.ixdaro.database.sql.internal.reagg.ISqlReAggregationFunction;
import com.ixdaro.database.sql.internal.schema.descriptions.InternalCustomReaderDescription;
import com.ixdaro.tech.core.internal.version.SemanticVersion;
import com.clickhouse.client.api.data_formats.ClickHouseBinaryFormatReader;

import jakarta.annotation.Nullable;

import java.util.List;
import java.util.Map;
import java.util.function.DoubleFunction;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.LongFunction;

import lombok.Getter;

/**
 * {@link ASqlFlavor} implementation for Clickhouse databases.
 *
 * @see ASqlFlavor
 */
public class ClickhouseSqlFlavor extends ASqlFlavor {

    @Getter
    private final SemanticVersion clickHouseVersion;

    /**
     * This dialect is the one that sqlDialect() returns to the select generator and the compilers.
     */
    private final ClickhouseSqlDialect sqlDialect;

    public ClickhouseSqlFlavor(
            final Map<String, ISqlAggregationFunction> aggregationFunctionMap,
            final Map<String, ISqlReAggregationFunction> reAggregationFunctionMap,
            final ClickhouseSqlDialect sqlDialect,
            final SemanticVersion clickHouseVersion) {
        super(aggregationFunctionMap, reAggregationFunctionMap);
        this.sqlDialect = sqlDialect;
        this.clickHouseVersion = clickHouseVersion;
    }

    @Override
    public ClickhouseSqlDialect sqlDialect() {
        return sqlDialect;
    }

    /**
     * Creates an {@link IResponseReaderCreator}, based on the provided information, to read and convert a result
     * set from the database.
     * <p>
     * If a {@link InternalCustomReaderDescription} is provided, the value of the column at the first given index
     * (shifted by one) is read according to its reader input type, then converted using the corresponding
     * converter. If the read value is {@code null}, then {@code defaultValue} is returned.
     * <p>
     * If no {@link InternalCustomReaderDescription} is provided, then return {@code null}.
     *
     * @param customReaderDescription {@link InternalCustomReaderDescription} of the column to be read
     * @param defaultValue            value to return if a {@code null} is read
     * @param fieldName               name of the property being read (in case it is a structure or a recipe)
     * @return the generated {@link IResponseReaderCreator}
     */
    @Nullable
    @Override
    public IResponseReaderCreator<List<Integer>> toResponseReaderCreator(
            @Nullable final InternalCustomReaderDescription<?> customReaderDescription,
            @Nullable final Object defaultValue,
            @Nullable final String fieldName) {
        // Without a custom description there is no reader, and null is returned.
        if (customReaderDescription == null) {
            return null;
        }
        // All four readers are fetched up front. Only the one matching the input type is ever
        // applied.
        final IntFunction<?> intReader = customReaderDescription.getIntReader();
        final LongFunction<?> longReader = customReaderDescription.getLongReader();
        final DoubleFunction<?> doubleReader = customReaderDescription.getDoubleReader();
        final Function<Object, ?> objectReader = customReaderDescription.getObjectFunction();
        // The switch lists every input type with no default, so adding an input type fails
        // compilation until it is handled here.
        return switch (customReaderDescription.getReaderInputType()) {
            // Only the first index is used. The +1 turns the 0-based query index into the 1-based
            // column index used by ClickHouseBinaryFormatReader.
            case INTEGER -> (IResponseReaderCreator<List<Integer>>) indices -> new ASingleColumnReader(
                    indices.get(0) + 1, fieldName) {
                @Override
                public Object read(ClickHouseBinaryFormatReader clickhouseReader) {
                    // Null is checked through readValue before the primitive getter, so a SQL NULL
                    // yields defaultValue and not a primitive converted by intReader.
                    return clickhouseReader.readValue(getIndex()) == null
                            ? defaultValue
                            : intReader.apply(clickhouseReader.getInteger(getIndex()));
                }
            };
            case LONG -> (IResponseReaderCreator<List<Integer>>) indices -> new ASingleColumnReader(
                    indices.get(0) + 1, fieldName) {
                @Override
                public Object read(ClickHouseBinaryFormatReader clickhouseReader) {
                    return clickhouseReader.readValue(getIndex()) == null
                            ? defaultValue
                            : longReader.apply(clickhouseReader.getLong(getIndex()));
                }
            };
            case DOUBLE -> (IResponseReaderCreator<List<Integer>>) indices -> new ASingleColumnReader(
                    indices.get(0) + 1, fieldName) {
                @Override
                public Object read(ClickHouseBinaryFormatReader clickhouseReader) {
                    return clickhouseReader.readValue(getIndex()) == null
                            ? defaultValue
                            : doubleReader.apply(clickhouseReader.getDouble(getIndex()));
                }
            };
            case OBJECT -> (IResponseReaderCreator<List<Integer>>) indices -> new ASingleColumnReader(
                    indices.get(0) + 1, fieldName) {
                @Override
                public Object read(ClickHouseBinaryFormatReader clickhouseReader) {
                    // The object case reads the column once and passes that same value to the
                    // converter.
                    final Object value = clickhouseReader.readValue(getIndex());
                    return (value == null) ? defaultValue : objectReader.apply(value);
                }
            };
        };
    }
}
