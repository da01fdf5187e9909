package com.ixdaro.database.snowflake.internal.settings;

import com.ixdaro.database.commons.api.settings.IDirectQueryBaseSettings;
import com.ixdaro.database.commons.api.settings.IDirectQueryEmulatedVectorSettings;
import com.ixdaro.database.commons.api.settings.IDirectQueryTimeTravelSettings;
import com.ixdaro.database.snowflake.api.SnowflakeDirectQuerySettings;

import jakarta.annotation.Nullable;

/**
 * Utility class for manipulating settings.
 */
public class SettingsUtil {

	/**
	 * Private constructor of the class.
	 */
	private SettingsUtil() {
		// do nothing
	}

	/**
	 * Builds the updated version of the passed {@link SnowflakeDirectQuerySettings} settings.
	 *
	 * @param currentSettings      the current settings used in the configuration
	 * @param newBaseSettings      base settings to integrate in the configuration
	 * @param newEmulatedSettings  emulated vector settings to integrate in the configuration
	 * @return an updated {@link SnowflakeDirectQuerySettings}
	 */
	public static SnowflakeDirectQuerySettings updateSettings(
			final SnowflakeDirectQuerySettings currentSettings,
			final IDirectQueryBaseSettings newBaseSettings,
			final @Nullable IDirectQueryEmulatedVectorSettings newEmulatedSettings
	) {
		// Delegates with a null time travel argument, so the time travel flag of currentSettings
		// is kept as is.
		return updateSettings(currentSettings, newBaseSettings, newEmulatedSettings, null);
	}

	/**
	 * Builds the updated version of the passed {@link SnowflakeDirectQuerySettings} settings.
	 *
	 * <p>
	 * If {@code newEmulatedSettings} or {@code newTimeTravelSettings} is set to {@code null} it will be ignored.
	 *
	 * @param currentSettings      the current settings used in the configuration
	 * @param newBaseSettings      base settings to integrate in the configuration
	 * @param newEmulatedSettings  emulated vector settings to integrate in the configuration
	 * @param newTimeTravelSettings the time travel settings to apply (if any)
	 *
	 * @return an updated {@link SnowflakeDirectQuerySettings}
	 */
	public static SnowflakeDirectQuerySettings updateSettings(
			final SnowflakeDirectQuerySettings currentSettings,
			final IDirectQueryBaseSettings newBaseSettings,
			final @Nullable IDirectQueryEmulatedVectorSettings newEmulatedSettings,
			final @Nullable IDirectQueryTimeTravelSettings newTimeTravelSettings
	) {
		// toBuilder copies every field of currentSettings, then these three base values always
		// overwrite their copies. The result is a new instance and currentSettings is left
		// unchanged.
		final SnowflakeDirectQuerySettings.SnowflakeDirectQuerySettingsBuilder settings = currentSettings
				.toBuilder()
				.externalDatabaseQueryTimeout(newBaseSettings.externalDatabaseQueryTimeout())
				.maxSubQueriesAllowedInMultiStepsQuery(newBaseSettings.maxSubQueriesAllowedInMultiStepsQuery())
				.getByKeyBehavior(newBaseSettings.getByKeyBehavior());

		// A null argument keeps the current auto-vectorizer flag, delimiter and threshold. A
		// non-null one replaces all three together.
		if (newEmulatedSettings != null) {
			settings.useAutoVectorizer(newEmulatedSettings.useAutoVectorizer())
				.autoVectorizerDelimiter(newEmulatedSettings.autoVectorizerDelimiter())
				.minThresholdForAutoVectorizer(newEmulatedSettings.minThresholdForAutoVectorizer());
		}
		// Only the time travel flag is taken from these settings. Null keeps the current flag.
		if (newTimeTravelSettings != null) {
			settings.useTimeTravel(newTimeTravelSettings.useTimeTravel());
		}
		return settings.build();
	}

}
