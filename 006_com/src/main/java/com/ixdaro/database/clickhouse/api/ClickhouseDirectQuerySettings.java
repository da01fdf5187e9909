package com.ixdaro.database.clickhouse.api;

import com.ixdaro.annotations.DeprecatedApi;
import com.ixdaro.database.clickhouse.internal.settings.SettingsUtil;
import com.ixdaro.database.commons.api.settings.IDirectQueryBaseSettings;
import com.ixdaro.database.commons.internal.query.DatabaseQueryUtil;
import com.ixdaro.database.commons.internal.settings.DirectQueryBaseSettings;

import java.time.Duration;
import lombok.Builder;
import lombok.EqualsAndHashCode;

/**
 * Immutable settings for ClickHouse direct query. Instances are built through the Lombok builder,
 * and `toBuilder()` copies one to change a few fields. Equality covers all three fields.
 */
@EqualsAndHashCode
@Builder(toBuilder = true)
public final class ClickhouseDirectQuerySettings implements IDirectQueryBaseSettings {

  /**
   * The maximum time allowed to wait until a ClickHouse statement fails. Defaults to
   * {@link IDirectQueryBaseSettings#DEFAULT_EXTERNAL_DATABASE_QUERY_TIMEOUT}.
   */
  @lombok.Builder.Default
  private final Duration externalDatabaseQueryTimeout =
      IDirectQueryBaseSettings.DEFAULT_EXTERNAL_DATABASE_QUERY_TIMEOUT;

  /**
   * The maximum number of sub-queries allowed to build a cube query that has hierarchies flattened
   * on the ClickHouse DB. Default to 500.
   */
  @lombok.Builder.Default
  private final int maxSubQueriesAllowedInMultiStepsQuery = 500;

  /**
   * Indicates whether get by key queries should be run on the external DB, or locally. Defaults to
   * {@link IDirectQueryBaseSettings#DEFAULT_GET_BY_KEY_QUERY_BEHAVIOR}.
   */
  @lombok.Builder.Default
  private final GetByKeyBehavior getByKeyBehavior =
      IDirectQueryBaseSettings.DEFAULT_GET_BY_KEY_QUERY_BEHAVIOR;

  /**
   * Creates a new instance with all the settings set to their default values.
   *
   * @return The default Clickhouse settings.
   */
  public static ClickhouseDirectQuerySettings defaults() {
    // A builder with no setter called falls back to every `@Builder.Default` value.
    return builder().build();
  }

  /**
   * Creates new {@link ClickhouseDirectQuerySettings} and update them with the values loaded from
   * the legacy properties.
   *
   * @return A copy of the default {@link ClickhouseDirectQuerySettings} with the modified settings
   *     found in the legacy properties.
   * @deprecated should not be used in new projects.
   */
  @Deprecated(since = "6.0.6", forRemoval = true)
  @DeprecatedApi(forRemoval = "6.1.0")
  public static ClickhouseDirectQuerySettings createSettingsFromLegacy() {
    final DirectQueryBaseSettings baseSettings = DirectQueryBaseSettings.createSettingsFromLegacy();

    // Legacy base settings are laid over a fresh default instance, so any value they do not carry
    // keeps its default.
    return SettingsUtil.updateSettings(defaults(), baseSettings);
  }

  @Override
  public Duration externalDatabaseQueryTimeout() {
    return externalDatabaseQueryTimeout;
  }

  @Override
  public int maxSubQueriesAllowedInMultiStepsQuery() {
    return maxSubQueriesAllowedInMultiStepsQuery;
  }

  @Override
  public GetByKeyBehavior getByKeyBehavior() {
    return getByKeyBehavior;
  }

  /**
   * This class adds to the Lombok-generated builder. Because the `$value` and `$set` names match
   * Lombok's, the method below takes the place of the generated setter.
   */
  public static class ClickhouseDirectQuerySettingsBuilder {
    private Duration externalDatabaseQueryTimeout$value =
        DatabaseQueryUtil.DEFAULT_EXTERNAL_DATABASE_QUERY_TIMEOUT_LIMIT;
    private boolean externalDatabaseQueryTimeout$set = false;

    /** Sets the query timeout after validating it. */
    public ClickhouseDirectQuerySettingsBuilder externalDatabaseQueryTimeout(
        final Duration externalDatabaseQueryTimeout) {
      // Validation runs before any assignment, so a rejected timeout throws and leaves the builder
      // unchanged.
      DirectQueryBaseSettings.DirectQueryBaseSettingsBuilder.validateExternalDatabaseQueryTimeout(
          externalDatabaseQueryTimeout);
      this.externalDatabaseQueryTimeout$value = externalDatabaseQueryTimeout;
      // Without this flag, `build()` ignores `$value` and uses the field default.
      this.externalDatabaseQueryTimeout$set = true;
      return this;
    }
  }
}
