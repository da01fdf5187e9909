/*
 * Reads a ClickHouse array of unsigned 16-bit integers into a vector of long values. The
 * AArrayReader base takes the index and uses the createArray overloads: a primitive short array is
 * masked to unsigned values in a loop, and any other array value goes to
 * handleClickHouseArrayValue.
 */
package com.ixdaro.database.clickhouse.private_.query.reader;

import com.clickhouse.data.ClickHouseValue;
import com.clickhouse.data.value.ClickHouseArrayValue;
import com.clickhouse.data.value.UnsignedShort;
import com.clickhouse.data.value.array.ClickHouseShortArrayValue;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayLongVector;

/**
 * Reader to read {@link UnsignedShort} arrays and returning them as {@link IVector} containing {@code long} values.
 *
 */
public class LongArrayFromUnsignedShortArrayReader extends AArrayReader<UnsignedShort> {

	/**
	 * Constructor.
	 *
	 * @param index Index.
	 */
	public LongArrayFromUnsignedShortArrayReader(int index) {
		super(index);
	}

	@Override
	protected IVector createArray(ClickHouseValue clickhouseValue) {
		if (clickhouseValue instanceof ClickHouseShortArrayValue) {
			final short[] shortArray = ((ClickHouseShortArrayValue) clickhouseValue).getValue();
			final long[] longArray = new long[shortArray.length];

			for (int i = 0; i < shortArray.length; i++) {
				// The mask keeps only the low 16 bits after widening, so short -1 becomes 65535
				// instead of sign-extending to -1.
				longArray[i] = shortArray[i] & 0xFFFFL;
			}
			return new ArrayLongVector(longArray);
		} else {
			// Any value that is not a ClickHouseShortArrayValue must be a ClickHouseArrayValue, or
			// this cast throws ClassCastException.
			return handleClickHouseArrayValue((ClickHouseArrayValue) clickhouseValue);
		}
	}

	@Override
	protected IVector createArray(UnsignedShort[] array) {
		final long[] longArray = new long[array.length];
		for (int i = 0; i < array.length; i++) {
			// A null element throws NullPointerException here.
			longArray[i] = array[i].longValue();
		}
		return new ArrayLongVector(longArray);
	}

}
