/*
 * Reads a ClickHouse array of unsigned 32-bit integers into an int vector, keeping the 32-bit
 * pattern instead of widening to long. The AArrayReader base holds the column index; a primitive
 * int array goes into the vector unchanged, and any other array value goes to
 * handleClickHouseArrayValue.
 */
package com.ixdaro.database.clickhouse.private_.query.reader;

import com.clickhouse.data.ClickHouseValue;
import com.clickhouse.data.value.ClickHouseArrayValue;
import com.clickhouse.data.value.UnsignedInteger;
import com.clickhouse.data.value.array.ClickHouseIntArrayValue;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayIntegerVector;

import java.util.stream.Stream;

/**
 * Reader to read {@code int} arrays that are stored internally as {@code unsigned int}.
 *
 */
public class UnsignedIntArrayReader extends AArrayReader<UnsignedInteger> {

	/**
	 * @param index Column index.
	 */
	public UnsignedIntArrayReader(int index) {
		super(index);
	}

	@Override
	protected IVector createArray(final ClickHouseValue clickhouseValue) {
		if (clickhouseValue instanceof ClickHouseIntArrayValue) {
			// No conversion is applied, so an unsigned value of 4294967295 held in these bits
			// appears in the vector as -1.
			return new ArrayIntegerVector(((ClickHouseIntArrayValue) clickhouseValue).getValue());
		} else {
			return handleClickHouseArrayValue((ClickHouseArrayValue) clickhouseValue);
		}
	}

	@Override
	protected IVector createArray(UnsignedInteger[] array) {
		// Each boxed element is narrowed with intValue; a null element throws
		// NullPointerException.
		return new ArrayIntegerVector(Stream.of(array).mapToInt(UnsignedInteger::intValue).toArray());
	}

}
