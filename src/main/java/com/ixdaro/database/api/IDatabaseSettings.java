package com.ixdaro.database.api;

import java.time.Duration;

/**
 * Settings of an external database.
 */
public interface IDatabaseSettings {

	/** The default behavior on a get-by-key query. */
	GetByKeyBehavior DEFAULT_GET_BY_KEY_QUERY_BEHAVIOR = GetByKeyBehavior.WARN;

	/** By default, clustering fields are used. */
	UseClusteringFields DEFAULT_USE_CLUSTERING_FIELDS = UseClusteringFields.ENABLED;

	/** The default time a feeding query may take. */
	Duration DEFAULT_FEEDING_QUERY_TIMEOUT_LIMIT = Duration.ofHours(1);

	/** @return the maximum number of sub-queries a multi-step query may send */
	int maxSubQueriesAllowedInMultiStepQuery();

	/** @return what to do on a get-by-key query */
	GetByKeyBehavior getByKeyBehavior();

	/** @return whether the clustering fields of the tables are used to split queries */
	UseClusteringFields useClusteringFields();

	/** @return the time a feeding query may take */
	Duration feedingQueryTimeout();

	/**
	 * @return whether an aggregation of vectors over several rows is factorized; {@code false}
	 *     unless a database says otherwise
	 */
	default boolean factorizeMultiRowVectorAggregation() {
		return false;
	}

	/** What to do when a get-by-key query is run on an external database. */
	enum GetByKeyBehavior {
		/** Run the query. */
		ALLOW,
		/** Log a warning and run the query. */
		WARN,
		/** Refuse the query. */
		DENY
	}

	/** Whether the clustering fields of the tables are used. */
	enum UseClusteringFields {
		/** Use them. */
		ENABLED,
		/** Do not use them. */
		DISABLED
	}
}
