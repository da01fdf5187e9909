package com.ixdaro.database.databricks.internal.settings;

import com.ixdaro.database.commons.api.settings.IDirectQueryBaseSettings;
import com.ixdaro.database.commons.api.settings.IDirectQueryEmulatedVectorSettings;
import com.ixdaro.database.databricks.api.DatabricksDirectQuerySettings;

import jakarta.annotation.Nullable;

/**
 * Helper class for Databricks direct query settings.
 *
 */
public class SettingsUtil {

  private SettingsUtil() {
    // Private constructor
  }

  /**
   * Updates the given {@link DatabricksDirectQuerySettings} with the updated base
   * and emulated settings but not the IVector one.
   *
   * @param currentSettings Settings to update.
   * @param newBaseSettings New base settings.
   * @param newEmulatedVectorSettings New emulated vectors settings. If <code>null</code>, they are
   *                                  not updated.
   *
   * @return Updated settings, without those concerning IVector.
   */
  public static DatabricksDirectQuerySettings updateSettings(
      final DatabricksDirectQuerySettings currentSettings,
      final IDirectQueryBaseSettings newBaseSettings,
      @Nullable final IDirectQueryEmulatedVectorSettings newEmulatedVectorSettings) {
    // The builder starts from currentSettings, so every field not set here, including the IVector
    // ones, keeps its current value. The three base fields are always replaced.
    final DatabricksDirectQuerySettings.DatabricksDirectQuerySettingsBuilder builder =
        currentSettings
            .toBuilder()
            .externalDatabaseQueryTimeout(newBaseSettings.externalDatabaseQueryTimeout())
            .maxSubQueriesAllowedInMultiStepsQuery(
                newBaseSettings.maxSubQueriesAllowedInMultiStepsQuery())
            .getByKeyBehavior(newBaseSettings.getByKeyBehavior());

    // When null, the three auto-vectorizer fields keep the values from currentSettings rather than
    // being reset to defaults.
    if (newEmulatedVectorSettings != null) {
      builder
          .useAutoVectorizer(newEmulatedVectorSettings.useAutoVectorizer())
          .autoVectorizerDelimiter(newEmulatedVectorSettings.autoVectorizerDelimiter())
          .minThresholdForAutoVectorizer(newEmulatedVectorSettings.minThresholdForAutoVectorizer());
    }

    return builder.build();
  }
}
