package com.ixdaro.database.clickhouse.private_.query.reader;

import com.ixdaro.tech.chunks.api.vectors.ArrayVectorUtils;
import com.ixdaro.tech.chunks.api.vectors.IVector;

import java.math.BigInteger;
import java.util.List;

/** Reads an array of big integers as an int array: ignoring the most significant bits */
public class IntArrayFromBigIntegerArrayReader extends AArrayReader<BigInteger> {

    public IntArrayFromBigIntegerArrayReader(int index, String name) {
        super(index, name, false);
    }

    @Override
    protected IVector createArray(List<BigInteger> listValues) {
        // intValue keeps only the low 32 bits. For example 2^32 + 5 gives 5, and 2^31 gives
        // -2147483648.
        return ArrayVectorUtils.intVector(
                listValues.stream().mapToInt(BigInteger::intValue).toArray()
        );
    }
}
