/*
 * Reads one column of the current row as a ZonedDateTime by casting the driver's timestamp to the
 * Snowflake timezone-aware type. It returns null for SQL NULL and rethrows SQL errors through
 * IResultSetReader.wrapError.
 */
package com.ixdaro.database.snowflake.private_.jdbc.reader;

import com.ixdaro.database.sql.internal.jdbc.IResultSetReader;
import com.ixdaro.database.sql.internal.jdbc.reader.ASingleResultSetReader;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.ZonedDateTime;

import net.snowflake.client.internal.jdbc.SnowflakeTimestampWithTimezone;

import org.jspecify.annotations.Nullable;

/**
 * Reader for {@code TIMESTAMP_TZ} values.
 */
public class TimestampResultSetReader extends ASingleResultSetReader {

	/**
	 * Constructor.
	 *
	 * @param index Index of the column to get data from
	 */
	public TimestampResultSetReader(final int index) {
		super(index);
	}

	@Nullable
	@Override
	public ZonedDateTime read(final ResultSet resultSet) {
	    try {
			// The column must come back as SnowflakeTimestampWithTimezone; any other Timestamp
			// type fails the cast with ClassCastException.
			final SnowflakeTimestampWithTimezone timestamp = (SnowflakeTimestampWithTimezone) resultSet.getTimestamp(
					this.getIndex()
			);
			// getTimestamp returns null for SQL NULL, so the null check comes before converting.
			return timestamp == null ? null : timestamp.toZonedDateTime();
		} catch (final SQLException e) {
			throw IResultSetReader.wrapError(e, resultSet, this.getIndex());
		}
	}
}
