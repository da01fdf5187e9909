package com.ixdaro.source.jdbc.api;

import com.ixdaro.source.jdbc.api.impl.ResultSetRow;
import com.ixdaro.tech.core.api.annotations.DeprecatedApi;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;

/**
 * Top level builder of the most basic implementation of a jdbc source.
 * <p>
 * To build the most basic jdbc source (i.e. a source where all the columns from sql queries can be
 * retrieved but no custom out of the box column calculator are set), use
 * {@link IJdbcSourceBuilder#arrayRows()}.
 *
 * @see IJdbcSource#builder()
 */
public interface IJdbcSourceBuilder {

	/**
	 * withConnectionInfo reads the user name from this key in the given Properties and passes it
	 * on as the user argument.
	 */
	String USERNAME_PROPERTY = "username";
	/**
	 * withConnectionInfo reads the password from this key; if a key is missing, getProperty yields
	 * null and that null is passed on.
	 */
	String PASSWORD_PROPERTY = "password";
	/**
	 * This is the name the withName documentation gives as the default when no name is set.
	 */
	String DEFAULT_NAME = "JDBC_SOURCE";

	/**
	 * The default pool size if not specified.
	 */
	int DEFAULT_POOL_SIZE = 2;
	/**
	 * The default append batch size for each data point store associated with a topic.
	 *
	 */
	int DEFAULT_APPEND_BATCH_SIZE = 1000;
	/**
	 * The default value for parsing report if not specified.
	 */
	boolean DEFAULT_ENABLE_REPORTING = false;

	/**
	 * Returns a builder of a jdbc source all the columns of which are directly mapped to the target
	 * stores.
	 * <p>
	 * In this case, column of index i from the source is mapped to column of the same index in the
	 * store.
	 */
	ICanChooseConnectionSupplier<Object[]> arrayRows();

	/**
	 * Returns a builder of a Map based jdbc source all the columns of which are already mapped to
	 * their field name.
	 * <p>
	 * No columns calculator can be set for this source.
	 */
	ICanChooseConnectionSupplier<Map<String, Object>> mapRows();

	/**
	 * Returns a builder of a jdbc source the received message of which is just the generated
	 * {@link ResultSet}.
	 * <p>
	 * No column calculators can be set for this source.
	 */
	ICanChooseConnectionSupplier<ResultSetRow> nativeRows();

	/**
	 * Returns a builder of a jdbc source creating its records with the given
	 * {@link IJdbcRowCreator}.
	 * <p>
	 * No column calculators can be set for this source.
	 *
	 * @param <T> arbitrary type of object created by the row
	 */
	<T> ICanChooseConnectionSupplier<T> customRows(IJdbcRowCreator<T> rowCreator);

	/**
	 * Finishing Builder informing that the data source can be built, or that column calculators can
	 * be added.
	 */
	interface ICanAddOptions<T> {

		/**
		 * Sets the name of the data source.
		 * <p>
		 * default value is {@value IJdbcSourceBuilder#DEFAULT_NAME}
		 *
		 * @param name the name to set
		 *
		 * @return the builder
		 */
		ICanAddOptions<T> withName(final String name);

		/**
		 * Sets the maximum number of connections available in the pool to be allocated to a data
		 * producer.
		 * <p>
		 * default value is {@value IJdbcSourceBuilder#DEFAULT_POOL_SIZE}
		 *
		 * @param poolSize the pool size
		 *
		 * @return the builder
		 */
		ICanAddOptions<T> withPoolSize(final int poolSize);

		/**
		 * Sets the global append batch size for each data point store associated with a topic.
		 * <p>
		 * default value is {@value IJdbcSourceBuilder#DEFAULT_APPEND_BATCH_SIZE}
		 *
		 * @param batchSize the batch size
		 *
		 * @return the builder
		 *
		 * @deprecated configure the batch size at the {@link JdbcTopic} level instead
		 */
		@Deprecated(since = "6.1.1", forRemoval = true)
		@DeprecatedApi(forRemoval = "6.2", rationale = "The batch size is configurable at the JdbcTopic level from now on")
		ICanAddOptions<T> withAppendBatchSize(final int batchSize);

		/**
		 * The data source will log a parsing report when fetching data if activated.
		 * <p>
		 * default value is {@value IJdbcSourceBuilder#DEFAULT_ENABLE_REPORTING}
		 *
		 * @param enabled if the reporting is activated
		 *
		 * @return the builder
		 */
		ICanAddOptions<T> parsingReportEnabled(final boolean enabled);

		/**
		 * Builds the data source with the provided options.
		 *
		 * @return the data source as an instance of IJdbcSource
		 */
		IJdbcSource<T> build();
	}

	/**
	 * Chooses a connection configuration to be next added to the builder.
	 */
	interface ICanChooseConnectionSupplier<T> {

		/**
		 * Add an {@link IConnectionSupplier} to the builder.
		 *
		 * @param connectionSupplier connection supplier to add
		 *
		 * @return the current builder
		 */
		ICanAddOptions<T> withConnectionSupplier(IConnectionSupplier connectionSupplier);

		/**
		 * Sets the connection information from the given url, driver and properties.
		 * <p>
		 * Only the {username} and {password} properties are taken into account, other properties are
		 * ignored.
		 * <p>
		 * If you want to add other {key/value} properties to your connections, you should directly
		 * provide an {@link IConnectionSupplier}.
		 *
		 * @param url             the url to call when establishing a connection.
		 * @param driverClassName the name of the jdbc driver to load.
		 * @param properties      the properties to call when establishing a connection.
		 */
		default ICanAddOptions<T> withConnectionInfo(
				final String url,
				final String driverClassName,
				final Properties properties) {
			// The arguments are reordered for the four-string overload, which takes the driver
			// last. Only the two credential keys are read, so any other entries in properties
			// never reach the connection. A null properties object throws NullPointerException
			// here.
			return withConnectionInfo(
					url,
					properties.getProperty(USERNAME_PROPERTY),
					properties.getProperty(PASSWORD_PROPERTY),
					driverClassName
			);
		}

		/**
		 * Sets the connection information from the given url, credentials and driver.
		 * <p>
		 * No other properties can be added to the connection. If you want to customize the supplier,
		 * you should directly provide an {@link IConnectionSupplier}.
		 *
		 * @param url             the url to call when establishing a connection.
		 * @param user            The string to be used as the value for key "user" when establishing a
		 *                        connection.
		 * @param pw              The string to be used as the value for key "password" when establishing
		 *                        a connection.
		 * @param driverClassName the name of the jdbc driver to load.
		 */
		ICanAddOptions<T> withConnectionInfo(
				String url,
				String user,
				String pw,
				String driverClassName);
	}


	/**
	 * Interface generalizing the creation of records from a ResultSet.
	 */
	@FunctionalInterface
	interface IJdbcRowCreator<T> {

		/**
		 * Extract a record from a row.
		 *
		 * @param resultSet      the result set to get the information from (already set on the row to be
		 *                       extracted)
		 * @param resultSetMeta  the metadata to use to check the types and the column names of the source
		 *                       result set
		 * @param metadataMapper mapper associating the name of the column to its index in the result set,
		 *                       the names are uppercase
		 *
		 * @return an object of type T read from the ResultSet
		 */
		T createRecord(
				ResultSet resultSet,
				ResultSetMetaData resultSetMeta,
				Map<String, Integer> metadataMapper) throws SQLException;

	}
}
