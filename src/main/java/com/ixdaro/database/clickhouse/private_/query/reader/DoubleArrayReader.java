/*
 * Reads a Clickhouse double array into a double vector. Null handling comes from AArrayReader: an
 * all-null array gives null, and a mixed array throws.
 */
package com.ixdaro.database.clickhouse.private_.query.reader;

import com.ixdaro.tech.chunks.api.vectors.ArrayVectorUtils;
import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.clickhouse.client.api.data_formats.ClickHouseBinaryFormatReader;

import java.util.List;

/** IRecordReader of a single double array field. */
public class DoubleArrayReader extends AArrayReader<Double> {

    public DoubleArrayReader(int index, String name) {
        super(index, name, false);
    }

    /**
     * read calls this only when isPrimitiveArray is true and the array is non-empty. With the
     * constructor passing false, values instead arrive boxed through createArray.
     */
    @Override
    protected final IVector createPrimitiveArray(final ClickHouseBinaryFormatReader clickhouseReader) {
        return ArrayVectorUtils.doubleVector(clickhouseReader.getDoubleArray(getIndex()));
    }

    @Override
    protected IVector createArray(List<Double> listValues) {
        return ArrayVectorUtils.doubleVector(
                listValues.stream().mapToDouble(Double::doubleValue).toArray()
        );
    }
}
