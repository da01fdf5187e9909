package com.ixdaro.source.jdbc.api;

import com.ixdaro.source.common.api.IMessageChannel;
import com.ixdaro.source.common.api.ISource;
import com.ixdaro.source.jdbc.api.report.IJdbcFetchingInfo;
import com.ixdaro.source.jdbc.private_.JdbcSourceBuilder;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Interface for JDBC sources of data.
 *
 * @param <T> the type of record produced by the source
 */
public interface IJdbcSource<T> extends ISource<String, T>, AutoCloseable {

	/**
	 * Returns a jdbc source builder of the most basic jdbc source.
	 * <p>
	 * Please refer to the various subclasses of {@link IJdbcSource} to find different implementations
	 * of this interface.
	 */
	static IJdbcSourceBuilder builder() {
		// Each call returns a new builder, so settings made on one builder do not affect another.
		return new JdbcSourceBuilder();
	}

	/**
	 * Creates a JDBC connection.
	 *
	 * @return the connection to the JDBC source
	 *
	 * @throws SQLException if a database access issue occurs
	 */
	Connection createConnection() throws SQLException;

	/**
	 * Adds a topic to the data source.
	 *
	 * @param topic the topic
	 */
	void addTopic(IJdbcTopic topic);

	/**
	 * Returns the metadata of the topic.
	 *
	 * @param topic the name of the topic
	 *
	 * @return an ordered mapping between the names of the fields and their types
	 *
	 * @see java.sql.ResultSetMetaData#getColumnType(int)
	 */
	LinkedHashMap<String, Integer> getMetaData(String topic);

	/**
	 * Returns a mapping between column names and index of the column in the associated result set.
	 *
	 * @param topic The name of the topic.
	 *
	 * @return The mapping between the columns and their index.
	 * @implNote The name of the columns should be uppercase in order to get the data independent of
	 * the DBMS used.
	 */
	Map<Integer, String> getColumnsMapping(String topic);

	/**
	 * Fetches data from the topic with the given parameters. The topic and its associated tables must
	 * already exist. For the rows from the source to be correctly used when transferred in the
	 * channel, all the rows must contain the same columns with the same order and the same types.
	 *
	 * @param channel the channel to be populated
	 * @param params  an ordered list of the parameters of the SQL statement. if null, then the query is
	 *                not expected to contain any wildcards
	 *
	 * @apiNote All channels must be closed after the fetch with the method
	 * {@link IMessageChannel#close()}.
	 */
	default void fetch(IMessageChannel<String, T> channel, List<Object> params) {
		// The single channel is wrapped in a one-entry map; a null params list means the query has
		// no placeholders.
		fetch(Collections.singletonMap(channel, params));
	}

	/**
	 * Fetches data from multiple topics with the given parameters. The topics and their associated
	 * tables must already exist. For the rows from the source to be correctly used when transferred
	 * in the channel, all the rows must contain the same columns with the same order and the same
	 * types.
	 *
	 * @param channels the collection of channels to be populated
	 *
	 * @apiNote All channels must be closed after the fetch with the method
	 * {@link IMessageChannel#close()}.
	 */
	@Override
	default Map<String, IJdbcFetchingInfo> fetch(Collection<? extends IMessageChannel<String, T>> channels) {
		// Every channel is paired with null params, so none of these queries may contain
		// placeholders. A channel passed twice only appears once.
		final Map<IMessageChannel<String, T>, List<Object>> channelsWithNullParams = new HashMap<>(channels.size());
		for (IMessageChannel<String, T> channel : channels) {
			channelsWithNullParams.put(channel, null);
		}

		// Only successful fetches appear in the returned map, keyed by topic name.
		return fetch(channelsWithNullParams);
	}

	/**
	 * Fetches data from multiple topics with the given parameters. The topics and their associated
	 * tables must already exist. For the rows from the source to be correctly used when transferred
	 * in the channel, all the rows must contain the same columns with the same order and the same
	 * types.
	 *
	 * @param channelsWithParams the channels to be populated with a list of parameters of the related
	 *                           SQL statement. if null, then the query is not expected to contain any
	 *                           wildcards
	 *
	 * @return The {@link IJdbcFetchingInfo} objects of each successful fetching.
	 *
	 * @apiNote All channels must be closed after the fetch with the method
	 * {@link IMessageChannel#close()}.
	 */
	Map<String, IJdbcFetchingInfo> fetch(Map<IMessageChannel<String, T>, List<Object>> channelsWithParams);

	/**
	 * Static method in order to load the Jdbc driver.
	 *
	 * @param driverClassName name of the JDBC driver.
	 */
	static void loadJdbcDriver(final String driverClassName) {
		try {
			// Loading the class runs its static initializers, which is where JDBC drivers register
			// themselves with DriverManager.
			Class.forName(driverClassName);
		} catch (Exception e) {
			// Checked failures such as ClassNotFoundException are wrapped; Errors raised during
			// class initialization are not caught.
			throw new IxdaRoRuntimeException("Could not load the Jdbc driver " + driverClassName, e);
		}
	}
}
