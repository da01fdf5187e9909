/*
 * Reads one timestamp column and returns it as an Instant, taking the value's wall-clock fields as
 * UTC and returning null for SQL NULL.
 */
package com.ixdaro.database.databricks.private_.query;

import com.ixdaro.database.sql.internal.jdbc.IResultSetReader;
import com.ixdaro.database.sql.internal.jdbc.reader.ASingleResultSetReader;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.ZoneOffset;

/** {@link IResultSetReader} that reads the column at the given index as an {@link Instant}. */
public class TimestampToInstantResultSetReader extends ASingleResultSetReader {

	public TimestampToInstantResultSetReader(final int index) {
		super(index);
	}

	@Override
	public Instant read(final ResultSet resultSet) {
		try {
			final Timestamp jdbcTimestamp = resultSet.getTimestamp(getIndex());
			// toLocalDateTime gives the fields as seen in the JVM default zone, and pinning them
			// to UTC makes the result independent of that zone.
			return jdbcTimestamp == null ? null : jdbcTimestamp.toLocalDateTime().toInstant(ZoneOffset.UTC);
		} catch (final SQLException e) {
			// The SQLException is wrapped with the result set and column index.
			throw IResultSetReader.wrapError(e, resultSet, getIndex());
		}
	}
}
