package com.ixdaro.database.redshift.api;

import com.ixdaro.database.redshift.internal.config.RedshiftConfiguration;
import com.amazon.redshift.RedshiftProperty;

import java.time.Duration;
import java.util.EnumMap;
import java.util.Map;
import java.util.Properties;

import lombok.NonNull;
import lombok.Value;
import lombok.experimental.Accessors;

/**
 * Options for creating a {@link RedshiftDatasource}.
 */
@Value
@Accessors(fluent = true)
public class RedshiftProperties {

	@NonNull
	String connectionString;

	Properties jdbcProperties;

	int connectionPoolSize;

	long connectionPoolTimeout;

	Boolean enableCache;

	private RedshiftProperties(
			@NonNull String connectionString,
			Map<RedshiftProperty, String> additionalOptions,
			int connectionPoolSize,
			long connectionPoolTimeout,
			Boolean enableCache) {
		this.connectionString = connectionString;
		// Lombok's NonNull check has already thrown a NullPointerException for a null string
		// before this validation runs.
		RedshiftConfiguration.checkIllegalProperties(connectionString, RedshiftConfiguration.ILLEGAL_PROPERTIES);
		this.jdbcProperties = new Properties();
		if (additionalOptions != null) {
			// Each option is written through its own key into a fresh Properties object, so later
			// changes to the builder's map leave this instance unchanged.
			additionalOptions.forEach((key, value) -> key.set(this.jdbcProperties, value));
		}
		this.connectionPoolSize = connectionPoolSize;
		this.connectionPoolTimeout = connectionPoolTimeout;
		this.enableCache = enableCache;
	}

	public static RedshiftPropertiesBuilder builder() {
		return new RedshiftPropertiesBuilder();
	}

	public RedshiftPropertiesBuilder toBuilder() {
		RedshiftPropertiesBuilder builder = builder()
				.connectionString(this.connectionString)
				.connectionPoolSize(this.connectionPoolSize)
				.connectionPoolTimeout(this.connectionPoolTimeout)
				.enableCache(this.enableCache);
		// The round trip relies on forName mapping each stored key name back to the
		// RedshiftProperty that wrote it.
		this.jdbcProperties.forEach(
				(key, value) -> builder.additionalOption(
						RedshiftProperty.forName(key.toString()),
						value.toString()
				)
		);
		return builder;
	}

	public static final class RedshiftPropertiesBuilder {
		/**
		 * The default maximum size of the connection pool.
		 */
		public static final int DEFAULT_MAXIMUM_CONNECTION_POOL_SIZE = 450;
		/**
		 * The default value for {@link #connectionPoolTimeout}.
		 */
		public static final long DEFAULT_POOL_CONNECTION_TIMEOUT = Duration.ofMinutes(10).toMillis();
		/**
		 * The default value for {@link #enableCache}.
		 */
		public static final Boolean DEFAULT_USE_CACHE = null;

		/**
		 * An EnumMap keeps one value per property, so setting the same key again replaces the
		 * earlier value, and null keys are rejected.
		 */
		private final Map<RedshiftProperty, String> jdbcProperties = new EnumMap<>(RedshiftProperty.class);

		private String connectionString;
		private int connectionPoolSize = DEFAULT_MAXIMUM_CONNECTION_POOL_SIZE;
		/**
		 * The value is in milliseconds; the default of ten minutes is 600000.
		 */
		private long connectionPoolTimeout = DEFAULT_POOL_CONNECTION_TIMEOUT;
		/**
		 * Boxed so that null, the default, stays distinct from an explicit false.
		 */
		private Boolean enableCache = DEFAULT_USE_CACHE;

		private RedshiftPropertiesBuilder() {
		}

		/**
		 * @param connectionString The connection String used by Redshift drivers
		 * @return itself
		 */
		public RedshiftPropertiesBuilder connectionString(String connectionString) {
			this.connectionString = connectionString;
			return this;
		}

		/**
		 * @param connectionPoolSize {@link #connectionPoolSize}.
		 * @return itself
		 */
		public RedshiftPropertiesBuilder connectionPoolSize(int connectionPoolSize) {
			this.connectionPoolSize = connectionPoolSize;
			return this;
		}

		/**
		 * @param connectionPoolTimeout {@link #connectionPoolTimeout}.
		 * @return itself
		 */
		public RedshiftPropertiesBuilder connectionPoolTimeout(long connectionPoolTimeout) {
			this.connectionPoolTimeout = connectionPoolTimeout;
			return this;
		}

		/**
		 * @param enableCache {@link #enableCache}.
		 * @return itself
		 */
		public RedshiftPropertiesBuilder enableCache(Boolean enableCache) {
			this.enableCache = enableCache;
			return this;
		}

		/**
		 * @param key The property to set
		 * @param value The value of the property to set
		 * @return itself
		 * @see RedshiftProperty
		 */
		public RedshiftPropertiesBuilder additionalOption(RedshiftProperty key, String value) {
			this.jdbcProperties.put(key, value);
			return this;
		}

		/**
		 * Add several properties to the connection.
		 *
		 * @param additionalOptions The properties to set
		 * @return itself
		 * @see #additionalOption(RedshiftProperty, String)
		 */
		public RedshiftPropertiesBuilder additionalOptions(Map<RedshiftProperty, String> additionalOptions) {
			// A null map throws here. The constructor's null check only covers the map that
			// build() passes, and that map is never null.
			this.jdbcProperties.putAll(additionalOptions);
			return this;
		}

		/**
		 * @return A {@link RedshiftProperties}.
		 */
		public RedshiftProperties build() {
			return new RedshiftProperties(
					connectionString,
					jdbcProperties,
					connectionPoolSize,
					connectionPoolTimeout,
					enableCache);
		}
	}
}
