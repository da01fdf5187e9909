package com.ixdaro.database.snowflake.private_.query;

import com.ixdaro.database.commons.internal.query.resolution.UnifiedApiQuery;
import com.ixdaro.database.sql.internal.jdbc.JdbcDataVersion;
import com.ixdaro.database.sql.internal.jdbc.query.JdbcQueryComputer;
import com.ixdaro.database.sql.internal.query.ComputedQueryWithPositionalParameters;
import com.ixdaro.database.sql.internal.query.ISqlFlavor;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.jackson.impl.JacksonSerializer;
import com.quartetfs.fwk.serialization.SerializerException;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Snowflake query utility class.
 */
public class SnowflakeQueryUtil {

	private static final Logger LOGGER = Logger.getLogger(SnowflakeQueryUtil.class.getName());

	/**
	 * Private constructor.
	 */
	private SnowflakeQueryUtil() {
		// Do not use
	}

	/**
	 * Serializes the specified query tags into a String.
	 *
	 * @param tags  query tags that will be serialized
	 * @return the serialized {@code tags}, or an empty String if serialization fails
	 */
	public static String sanitizeQueryTags(final Map<String, String> tags) {
		// Stays empty if serialization fails, so callers always receive a String.
		String tagsMessage = "";
		try {
			tagsMessage = JacksonSerializer.serialize(tags);
		} catch (final SerializerException e) {
			// A serialization failure is only logged at INFO and never propagates.
			if (LOGGER.isLoggable(Level.INFO)) {
				LOGGER.log(Level.INFO, "Failed to serialize query tags", e);
			}
		}
		return tagsMessage;
	}

	/**
	 * Computes an API query into a computed SQL query.
	 *
	 * @param datastoreDataVersion datastore data version
	 * @param unifiedApiQuery      API query that will be computed
	 * @return the {@link ComputedQueryWithPositionalParameters computed SQL query} corresponding to
	 *         {@code unifiedApiQuery}
	 */
	public static ComputedQueryWithPositionalParameters compute(
			final JdbcDataVersion datastoreDataVersion,
			final UnifiedApiQuery unifiedApiQuery
	) {
		// The SQL flavor comes from the data version's own configuration, so the computed query
		// matches that connection.
		final ISqlFlavor sqlFlavor = datastoreDataVersion
				.getConfiguration()
				.getSqlFlavor();
		final JdbcQueryComputer computer = JdbcQueryComputer
				.createComputer(
						sqlFlavor,
						datastoreDataVersion,
						unifiedApiQuery
				);
		// Any exception from computing, checked or not, is rethrown unchecked with the query text
		// in the message.
		try {
			return computer.compute();
		} catch (final Exception e) {
			throw new IxdaRoRuntimeException("Failed to compute query: " + unifiedApiQuery, e);
		}
	}

}
