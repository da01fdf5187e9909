package com.ixdaro.database.snowflake.private_.jdbc.reader;

import com.ixdaro.database.sql.internal.jdbc.IResultSetReader;
import com.ixdaro.database.sql.internal.jdbc.reader.ASingleResultSetReader;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.ZonedDateTime;

import net.snowflake.client.jdbc.SnowflakeTimestampWithTimezone;

/**
 * Snowflake Timestamp result set reader.
 */
public class TimestampResultSetReader extends ASingleResultSetReader {

	/**
	 * Constructor.
	 *
	 * @param index Current index.
	 */
	public TimestampResultSetReader(final int index) {
		super(index);
	}

	@Override
	public ZonedDateTime read(ResultSet result) {
		try {
			// We know it's a SnowflakeTimestampWithTimezone (subclass of java.sql.Timestamp), and we use this
			// to extract the value.
			final SnowflakeTimestampWithTimezone timestamp = (SnowflakeTimestampWithTimezone) result.getTimestamp(getIndex());
			// A SQL NULL gives a null timestamp and therefore a null result. Otherwise the value
			// keeps the zone that Snowflake returned.
			return timestamp == null ? null : timestamp.toZonedDateTime();
		} catch (final SQLException e) {
			// The error is rethrown unchecked with the result set and column index attached.
			throw IResultSetReader.wrapError(e, result, getIndex());
		}
	}

}
