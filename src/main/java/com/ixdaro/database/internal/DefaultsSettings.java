package com.ixdaro.database.internal;

import java.time.Duration;

/**
 * Default settings of the external databases.
 */
public final class DefaultsSettings {

	/** The default time a query on an external database may take. */
	public static final Duration DEFAULT_EXTERNAL_DATABASE_QUERY_TIMEOUT_LIMIT = Duration.ofHours(1);

	private DefaultsSettings() {}
}
