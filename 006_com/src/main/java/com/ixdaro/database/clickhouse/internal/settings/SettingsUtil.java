/*
 * Builds ClickHouse direct-query settings from the current ones, replacing only the query timeout,
 * sub-query limit and get-by-key behavior with the values from the new base settings.
 */
package com.ixdaro.database.clickhouse.internal.settings;

import com.ixdaro.database.clickhouse.api.ClickhouseDirectQuerySettings;
import com.ixdaro.database.commons.api.settings.IDirectQueryBaseSettings;

public class SettingsUtil {

	private SettingsUtil() {
	}

	public static ClickhouseDirectQuerySettings updateSettings(
			ClickhouseDirectQuerySettings currentSettings,
			IDirectQueryBaseSettings newBaseSettings) {
		// Starting from the current settings' builder keeps every other ClickHouse-specific value
		// as it was.
		return currentSettings.toBuilder()
				.externalDatabaseQueryTimeout(newBaseSettings.externalDatabaseQueryTimeout())
				.maxSubQueriesAllowedInMultiStepsQuery(newBaseSettings.maxSubQueriesAllowedInMultiStepsQuery())
				.getByKeyBehavior(newBaseSettings.getByKeyBehavior())
				.build();
	}
}
