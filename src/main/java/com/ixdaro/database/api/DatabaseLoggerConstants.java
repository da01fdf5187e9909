package com.ixdaro.database.api;

import java.util.logging.Logger;

/**
 * A set of constants to be used to initialize the loggers of the DatabaseAPI, in order to stick to a common naming
 * convention and avoid coding them twice.
 * 
 *
 * @see java.util.logging.Logger#getLogger(String)
 */
public final class DatabaseLoggerConstants {

	/** The name of the NUMA logger */
	public static final String NUMA = "vallarel.server.numa";

	/**
	 * Unlike the other names, this one sits under "vallarel.server" and not under DIRECT_QUERY, so
	 * levels and handlers set on the Direct Query root do not reach it. TIME_TRAVEL and
	 * AGGREGATE_TABLE sit under QUERY_RESOLUTION and inherit from it.
	 */
	public static final String QUERY_STATISTICS = "vallarel.server.query_statistics";

	/**
	 * The root name of Direct Query loggers that will be used for application logs.
	 */
	public static final String DIRECT_QUERY = "vallarel.server.directquery";

	/** Name for all discovery related loggers */
	public static final String DISCOVERY = DIRECT_QUERY + ".discovery";

	/**
	 * Name for all query resolution and query rewriting related loggers, over all databases and databases loaders.
	 */
	public static final String QUERY_RESOLUTION = DIRECT_QUERY + ".query_resolution";

	/** Name for all query execution loggers, over all databases and databases loaders */
	public static final String QUERY_EXECUTION = DIRECT_QUERY + ".query_execution";

	/**
	 * The name for all time travel related loggers
	 */
	public static final String TIME_TRAVEL = QUERY_RESOLUTION + ".time_travel";

	/**
	 * Name for all incremental refresh related loggers, over all databases and databases loaders.
	 */
	public static final String INCREMENTAL_REFRESH = DIRECT_QUERY + ".incremental_refresh";

	/**
	 * Name for all aggregate tables related loggers.
	 */
	public static final String AGGREGATE_TABLE = QUERY_RESOLUTION + ".aggregate_table";

	/** Name for all query handling loggers, over all databases and databases loaders. */
	public static final String QUERY_HANDLING = DIRECT_QUERY + ".query_handling";

	/**
	 * Logger responsible for establishing and closing the connection.
	 */
	public static final String DRIVER_MANAGER = DIRECT_QUERY + ".driver_manager";

	/* List of the various loggers */
	/**
	 * Main logger for all Direct Query events.
	 */
	public static final Logger DIRECT_QUERY_LOGGER = Logger.getLogger(DIRECT_QUERY);

	/**
	 * Logger for discovery events.
	 */
	public static final Logger DISCOVERY_LOGGER = Logger.getLogger(DISCOVERY);

	/**
	 * Logger for query execution events.
	 */
	public static final Logger QUERY_EXECUTION_LOGGER = Logger.getLogger(QUERY_EXECUTION);

	/**
	 * Logger for query handling events.
	 */
	public static final Logger QUERY_HANDLING_LOGGER = Logger.getLogger(QUERY_HANDLING);

	/**
	 * Logger for aggregate tables operations.
	 */
	public static final Logger AGGREGATE_TABLE_LOGGER = Logger.getLogger(AGGREGATE_TABLE);

	/**
	 * Logger for query resolution and query rewriting.
	 */
	public static final Logger QUERY_RESOLUTION_LOGGER = Logger.getLogger(QUERY_RESOLUTION);
	
	/**
	 * Logger for time travel related events.
	 */
	public static final Logger TIME_TRAVEL_LOGGER = Logger.getLogger(TIME_TRAVEL);
	

	/**
	 * Logger for incremental refresh events.
	 */
	public static final Logger INCREMENTAL_REFRESH_LOGGER = Logger.getLogger(INCREMENTAL_REFRESH);

	/**
	 * Logger responsible for establishing and closing the connection.
	 */
	public static final Logger DRIVER_MANAGER_LOGGER = Logger.getLogger(DRIVER_MANAGER);

	/**
	 * Logger for query execution statistics.
	 */
	public static final Logger QUERY_STATISTICS_LOGGER = Logger.getLogger(QUERY_STATISTICS);

	/**
	 * Static holder only. The static Logger fields keep strong references to these loggers, which
	 * the log manager otherwise holds only weakly, so levels set on them are not lost to garbage
	 * collection.
	 */
	private DatabaseLoggerConstants() {
		// Prevent instantiation
	}

}
