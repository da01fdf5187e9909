/*
 * Immutable Redshift datasource settings, built through a Lombok builder (toBuilder allows
 * copy-and-modify) that fills each @Default field from its initializer. The unqualified default
 * constants come through the two implemented interfaces. Both the general query settings and the
 * time-travel settings are served by one value object. Time travel has no flag of its own and is
 * derived from whether an emulated description was supplied.
 */
package com.ixdaro.database.redshift.api;

import com.ixdaro.database.api.IDatabaseSettings;
import com.ixdaro.database.sql.api.IDatabaseTimeTravelSettings;
import com.ixdaro.database.sql.api.schema.EmulatedTimeTravelDescription;

import java.time.Duration;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Builder.Default;
import lombok.Getter;
import lombok.Value;
import lombok.experimental.Accessors;

/**
 * Options for creating a {@link RedshiftDatasource}.
 */
@Builder(toBuilder = true)
@AllArgsConstructor(access = AccessLevel.PACKAGE)
@Value
@Accessors(fluent = true)
public class RedshiftDatabaseSettings implements IDatabaseSettings, IDatabaseTimeTravelSettings {

	/**
	 * See {@link IDatabaseSettings#maxSubQueriesAllowedInMultiStepQuery()}.
	 */
	@Default
	@Getter(value = AccessLevel.PUBLIC, onMethod = @__({@Override}))
	int maxSubQueriesAllowedInMultiStepQuery = 500;

	/**
	 * See {@link IDatabaseSettings#getByKeyBehavior()}.
	 */
	@Default
	@Getter(value = AccessLevel.PUBLIC, onMethod = @__({@Override}))
	GetByKeyBehavior getByKeyBehavior = DEFAULT_GET_BY_KEY_QUERY_BEHAVIOR;

	/**
	 * See {@link IDatabaseSettings#useClusteringFields()}
	 */
	@Default
	@Getter(value = AccessLevel.PUBLIC, onMethod = @__({@Override}))
	UseClusteringFields useClusteringFields = DEFAULT_USE_CLUSTERING_FIELDS;

	/**
	 * See {@link IDatabaseSettings#feedingQueryTimeout()}
	 */
	@Default
	@Getter(value = AccessLevel.PUBLIC, onMethod = @__({@Override}))
	Duration feedingQueryTimeout = DEFAULT_FEEDING_QUERY_TIMEOUT_LIMIT;

	/**
	 * See {@link IDatabaseTimeTravelSettings#emulatedTimeTravelDescription()}.
	 */
	@Getter(value = AccessLevel.PUBLIC, onMethod = @__({@Override}))
	EmulatedTimeTravelDescription emulatedTimeTravelDescription;

	/**
	 * See {@link IDatabaseTimeTravelSettings#timeTravelDiscoveryQueryTimeout()}.
	 */
	@Default
	@Getter(value = AccessLevel.PUBLIC, onMethod = @__({@Override}))
	Duration timeTravelDiscoveryQueryTimeout = DEFAULT_EXTERNAL_DATABASE_TIME_TRAVEL_DISCOVERY_TIMEOUT;

	/**
	 * See {@link IDatabaseSettings#factorizeMultiRowVectorAggregation()}
	 */
	@Default
	@Getter(value = AccessLevel.PUBLIC, onMethod = @__({@Override}))
	boolean factorizeMultiRowVectorAggregation = true;

	@Override
	public boolean useTimeTravel() {
		return this.emulatedTimeTravelDescription != null;
	}

	/**
	 * @return A {@link RedshiftDatabaseSettings} with the settings set to default.
	 */
	public static RedshiftDatabaseSettings defaults() {
		// No field is set, so every @Default initializer applies: 500 sub-queries per multi-step
		// query, factorized vector aggregation on, and a null time-travel description, which turns
		// time travel off.
		return RedshiftDatabaseSettings.builder().build();
	}

}
