/*
 * Reads a ClickHouse array of unsigned 32-bit integers into a vector of long values, widening each
 * element so that none turns negative. The AArrayReader base receives the index and works with the
 * two createArray overloads: a primitive int array is widened here directly, and any other array
 * value goes to handleClickHouseArrayValue.
 */
package com.ixdaro.database.clickhouse.private_.query.reader;

import com.clickhouse.data.ClickHouseValue;
import com.clickhouse.data.value.ClickHouseArrayValue;
import com.clickhouse.data.value.UnsignedInteger;
import com.clickhouse.data.value.array.ClickHouseIntArrayValue;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayLongVector;

import java.util.stream.IntStream;
import java.util.stream.Stream;

/**
 * Reader to read {@link UnsignedInteger} arrays and returning them as {@link IVector} containing {@code long} values.
 *
 */
public class LongArrayFromUnsignedIntArrayReader extends AArrayReader<UnsignedInteger> {

	/**
	 * Constructor.
	 *
	 * @param index Index.
	 */
	public LongArrayFromUnsignedIntArrayReader(int index) {
		super(index);
	}

	@Override
	protected IVector createArray(ClickHouseValue clickhouseValue) {
		if (clickhouseValue instanceof ClickHouseIntArrayValue) {
			// The int[] holds the raw 32 bits, so Integer.toUnsignedLong widens each one without
			// sign extension: -1 becomes 4294967295 and 5 stays 5.
			return new ArrayLongVector(
					IntStream.of(((ClickHouseIntArrayValue) clickhouseValue).getValue()).mapToLong(Integer::toUnsignedLong).toArray());
		} else {
			// A value that is not a ClickHouseIntArrayValue must be a ClickHouseArrayValue, or
			// this cast throws ClassCastException.
			return handleClickHouseArrayValue((ClickHouseArrayValue) clickhouseValue);
		}
	}

	@Override
	protected IVector createArray(UnsignedInteger[] array) {
		// A null element makes the longValue method reference throw NullPointerException.
		return new ArrayLongVector(Stream.of(array).mapToLong(UnsignedInteger::longValue).toArray());
	}

}
