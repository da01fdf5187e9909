/*
 * Reads a ClickHouse array of unsigned 64-bit integers into a long vector, keeping the 64-bit
 * pattern as it is. The AArrayReader base holds the column index; a primitive long array passes
 * straight through, and any other array value goes to handleClickHouseArrayValue.
 */
package com.ixdaro.database.clickhouse.private_.query.reader;

import com.clickhouse.data.ClickHouseValue;
import com.clickhouse.data.value.ClickHouseArrayValue;
import com.clickhouse.data.value.UnsignedLong;
import com.clickhouse.data.value.array.ClickHouseLongArrayValue;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayLongVector;

import java.util.stream.Stream;

/**
 * Reader to read {@code long} arrays that are stored internally as {@code unsigned long}.
 *
 */
public class UnsignedLongArrayReader extends AArrayReader<UnsignedLong> {

	/**
	 * @param index Column index.
	 */
	public UnsignedLongArrayReader(int index) {
		super(index);
	}

	@Override
	protected IVector createArray(final ClickHouseValue clickhouseValue) {
		if (clickhouseValue instanceof ClickHouseLongArrayValue) {
			// No conversion is applied, so an unsigned value of 2^64-1 held in these bits appears
			// in the vector as -1.
			return new ArrayLongVector(((ClickHouseLongArrayValue) clickhouseValue).getValue());
		} else {
			return handleClickHouseArrayValue((ClickHouseArrayValue) clickhouseValue);
		}
	}

	@Override
	protected IVector createArray(UnsignedLong[] array) {
		// A null element makes the longValue method reference throw NullPointerException.
		return new ArrayLongVector(Stream.of(array).mapToLong(UnsignedLong::longValue).toArray());
	}

}
