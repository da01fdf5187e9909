package com.ixdaro.database.redshift.internal.settings;

import com.ixdaro.database.commons.api.settings.IDirectQueryBaseSettings;
import com.ixdaro.database.commons.api.settings.IDirectQueryEmulatedVectorSettings;
import com.ixdaro.database.redshift.api.RedshiftDirectQuerySettings;

import jakarta.annotation.Nullable;

/**
 * Util class for updating Redshift settings.
 */
public class SettingsUtil {

	/**
	 * Hidden constructor.
	 */
	private SettingsUtil() {
		// Here to hide implicit constructor.
	}

	/**
	 * Update {@link RedshiftDirectQuerySettings} from different settings parts.
	 *
	 * @param currentSettings               The current database settings to update.
	 * @param newBaseSettings               The new base settings.
	 * @param newEmulatedVectorSettings     The new emulated vector settings.
	 * @return the updated settings.
	 */
	public static RedshiftDirectQuerySettings updateSettings(
			RedshiftDirectQuerySettings currentSettings,
			IDirectQueryBaseSettings newBaseSettings,
			@Nullable IDirectQueryEmulatedVectorSettings newEmulatedVectorSettings
	) {
		// These three base fields are always replaced. Every other field is kept from
		// currentSettings.
		RedshiftDirectQuerySettings.RedshiftDirectQuerySettingsBuilder builder =
				currentSettings.toBuilder()
						.externalDatabaseQueryTimeout(newBaseSettings.externalDatabaseQueryTimeout())
						.maxSubQueriesAllowedInMultiStepsQuery(newBaseSettings.maxSubQueriesAllowedInMultiStepsQuery())
						.getByKeyBehavior(newBaseSettings.getByKeyBehavior());
		// When the emulated vector settings are null, the current auto-vectorizer values are kept
		// rather than reset.
		if (newEmulatedVectorSettings != null) {
			builder
					.useAutoVectorizer(newEmulatedVectorSettings.useAutoVectorizer())
					.autoVectorizerDelimiter(newEmulatedVectorSettings.autoVectorizerDelimiter())
					.minThresholdForAutoVectorizer(newEmulatedVectorSettings.minThresholdForAutoVectorizer());
		}
		return builder.build();
	}
}
