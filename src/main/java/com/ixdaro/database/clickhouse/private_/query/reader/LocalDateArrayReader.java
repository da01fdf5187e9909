/*
 * Turns an array of ZonedDateTime values into an object vector of LocalDate. The primitive-array
 * flag is always false.
 */
package com.ixdaro.database.clickhouse.private_.query.reader;

import com.ixdaro.tech.chunks.api.vectors.ArrayVectorUtils;
import com.ixdaro.tech.chunks.api.vectors.IVector;

import java.time.ZonedDateTime;
import java.util.List;

/**
 * Returns an object vector of the dates of the read values.
 *
 */
public class LocalDateArrayReader extends AArrayReader<ZonedDateTime> {

	public LocalDateArrayReader(int index, String name) {
		super(index, name, false);
	}

	@Override
	protected IVector createArray(List<ZonedDateTime> listValues) {
		// toLocalDate keeps the date as seen in each value's own zone and drops the time and the
		// zone. toArray yields an Object[].
		return ArrayVectorUtils.objectVector(listValues.stream().map(ZonedDateTime::toLocalDate).toArray());
	}

}
