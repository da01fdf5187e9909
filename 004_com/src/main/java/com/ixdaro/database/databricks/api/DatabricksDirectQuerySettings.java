package com.ixdaro.database.databricks.api;

import com.ixdaro.annotations.DeprecatedApi;
import com.ixdaro.database.commons.api.settings.IDirectQueryBaseSettings;
import com.ixdaro.database.commons.api.settings.IDirectQueryEmulatedVectorSettings;
import com.ixdaro.database.commons.api.settings.IDirectQueryTimeTravelSettings;
import com.ixdaro.database.commons.internal.query.DatabaseQueryUtil;
import com.ixdaro.database.commons.internal.settings.DirectQueryBaseSettings;
import com.ixdaro.database.commons.internal.settings.DirectQueryEmulatedVectorSettings;
import com.ixdaro.database.databricks.internal.settings.SettingsUtil;

import java.time.Duration;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.experimental.Accessors;

/**
 * Provides configurable settings and operational behaviors for managing direct query execution in
 * the Databricks database.
 *
 * <p>This class describes the setup options for handling query timeouts, sub-query limits, retrieval
 * behaviors with key lookups, and auto-vectorization features. Accurately configuring these
 * parameters is essential for ensuring efficient and robust database operation.
 *
 * <p>Common configuration parameters include:
 *
 * <ul>
 *   <li><b>External Database Query Timeout:</b> The duration before a query to the external
 *       database times out.
 *   <li><b>Max Sub-Queries in Multi-Steps Query:</b> The maximum number of sub-queries permitted
 *       within a multi-steps query.
 *   <li><b>Get by Key Behavior:</b> Defines how queries retrieve records based on specific keys.
 *   <li><b>Auto-vectorization:</b> Allows automatic optimization of {@code IN} clauses when there
 *       are a large number of matching values.
 * </ul>
 *
 * <p>Proper configuration of these settings is vital for maintaining optimal database performance.
 */
@Getter
@Accessors(fluent = true)
@EqualsAndHashCode
@AllArgsConstructor(access = AccessLevel.MODULE)
public final class DatabricksDirectQuerySettings
    implements IDirectQueryEmulatedVectorSettings, IDirectQueryBaseSettings, IDirectQueryTimeTravelSettings {

  /**
   * build() never reads this constant; it calls defaultTimeTravelPolicy(). Both say STRICT and
   * must be changed together.
   */
  public static final TimeTravelPolicy DEFAULT_TIME_TRAVEL_POLICY = TimeTravelPolicy.STRICT;


  private final Duration externalDatabaseQueryTimeout;
  private final int maxSubQueriesAllowedInMultiStepsQuery;
  private final GetByKeyBehavior getByKeyBehavior;
  private final boolean useAutoVectorizer;
  private final String autoVectorizerDelimiter;
  private final int minThresholdForAutoVectorizer;
  private TimeTravelPolicy timeTravelPolicy;
  private Duration timeTravelDiscoveryQueryTimeout;

  @Override
  public boolean useTimeTravel() {
    // Every policy except DISABLED turns time travel on, including LAX and the deprecated LIGHT.
    // The policy must not be null, or equals() throws NullPointerException.
    return !timeTravelPolicy.equals(TimeTravelPolicy.DISABLED);
  }

  /**
   * Get a DatabricksDirectQuerySettings container with default values for all options.
   *
   * @return the default values settings
   */
  public static DatabricksDirectQuerySettings defaults() {
    // No setter is called, so every field falls back to its default*() method in build().
    return DatabricksDirectQuerySettings.builder().build();
  }

  @Deprecated(since = "6.0.6", forRemoval = true)
  @DeprecatedApi(forRemoval = "6.1.0")
  public static DatabricksDirectQuerySettings createSettingsFromLegacy() {
    // The two legacy settings objects are applied on top of defaults().
    DirectQueryBaseSettings baseSettings = DirectQueryBaseSettings.createSettingsFromLegacy();
    DirectQueryEmulatedVectorSettings emulatedVectorSettings = DirectQueryEmulatedVectorSettings.createSettingsFromLegacy();
    return SettingsUtil.updateSettings(defaults(), baseSettings, emulatedVectorSettings);
  }

  public static DatabricksDirectQuerySettingsBuilder builder() {
    return new DatabricksDirectQuerySettingsBuilder();
  }

  /**
   * Every field goes back through its setter, so the copy marks all of them as set and re-runs
   * timeout validation. A new field must be added here, in build() and in toString().
   */
  public DatabricksDirectQuerySettingsBuilder toBuilder() {
    return new DatabricksDirectQuerySettingsBuilder()
        .externalDatabaseQueryTimeout(this.externalDatabaseQueryTimeout)
        .maxSubQueriesAllowedInMultiStepsQuery(this.maxSubQueriesAllowedInMultiStepsQuery)
        .getByKeyBehavior(this.getByKeyBehavior)
        .useAutoVectorizer(this.useAutoVectorizer)
        .autoVectorizerDelimiter(this.autoVectorizerDelimiter)
        .minThresholdForAutoVectorizer(this.minThresholdForAutoVectorizer)
        .timeTravelPolicy(this.timeTravelPolicy)
        .timeTravelDiscoveryQueryTimeout(this.timeTravelDiscoveryQueryTimeout);
  }

  /**
   * Generate the default connection timeout.
   *
   * @return the default value for {@link #externalDatabaseQueryTimeout()}
   */
  private static Duration defaultExternalDatabaseQueryTimeout() {
    return IDirectQueryBaseSettings.DEFAULT_EXTERNAL_DATABASE_QUERY_TIMEOUT;
  }

  /**
   * Generate the default max number of steps.
   *
   * @return the default value for {@link #maxSubQueriesAllowedInMultiStepsQuery()}
   */
  private static int defaultMaxSubQueriesAllowedInMultiStepsQuery() {
    // This is a Databricks-specific default; it does not come from the shared settings interface.
    return 500;
  }

  /**
   * Generate the default value for getByKeyBehaviour.
   *
   * @return the default value for {@link #getByKeyBehavior()}.
   */
  private static GetByKeyBehavior defaultGetByKeyBehavior() {
    return IDirectQueryBaseSettings.DEFAULT_GET_BY_KEY_QUERY_BEHAVIOR;
  }

  /**
   * Generate the default value for using auto vectorizer.
   *
   * @return whether to use auto vectorizer
   */
  private static boolean defaultUseAutoVectorizer() {
    return false;
  }

  /**
   * Generates the default value for the delimiter used in auto vectorizer.
   *
   * @return the default value for {@link #autoVectorizerDelimiter()}
   */
  private static String defaultAutoVectorizerDelimiter() {
    return "";
  }

  /**
   * Generate the default min threshold for auto vectorizer.
   *
   * @return the default value for {@link #minThresholdForAutoVectorizer()}
   */
  private static int defaultMinThresholdForAutoVectorizer() {
    // An IN list must reach this many values before auto-vectorization applies; 50 is the local
    // default.
    return 50;
  }

  /**
   * Generate the default time travel policy.
   *
   * @return the default value for {@link #timeTravelPolicy()}
   */
  private static TimeTravelPolicy defaultTimeTravelPolicy() {
    return TimeTravelPolicy.STRICT;
  }

  /**
   * Generate the default timeout for time travel discovery queries.
   *
   * @return the default connection timeout for time travel discovery queries
   */
  private static Duration defaultTimeTravelDiscoveryQueryTimeout() {
    return IDirectQueryTimeTravelSettings.DEFAULT_EXTERNAL_DATABASE_TIME_TRAVEL_DISCOVERY_TIMEOUT;
  }

  public enum TimeTravelPolicy {
    DISABLED,
    STRICT,
    LAX,
    @Deprecated(since = "6.0.6", forRemoval = true)
    @DeprecatedApi(forRemoval = "6.1.0", rationale = "Use equivalent LAX option")
    LIGHT
  }


  /**
   * Each field keeps a value plus a "Set" flag, so build() can tell an explicit zero, false or
   * null from a field never touched. Only untouched fields get their default*() value.
   */
  public static class DatabricksDirectQuerySettingsBuilder {

    public DatabricksDirectQuerySettingsBuilder externalDatabaseQueryTimeout(
        Duration externalDatabaseQueryTimeout) {
      // Validation runs at set time, so a rejected timeout never reaches builder state.
      DirectQueryBaseSettings.DirectQueryBaseSettingsBuilder.validateExternalDatabaseQueryTimeout(
          externalDatabaseQueryTimeout);
      this.externalDatabaseQueryTimeoutValue = externalDatabaseQueryTimeout;
      this.externalDatabaseQueryTimeoutSet = true;
      return this;
    }

    /**
     * Specify the duration for external database time travel discovery query timeout
     *
     * @param timeTravelDiscoveryQueryTimeout amount of time from the beginning to external database
     *     time travel query before timing out.
     */
    public DatabricksDirectQuerySettingsBuilder timeTravelDiscoveryQueryTimeout(
        Duration timeTravelDiscoveryQueryTimeout) {
      // The discovery timeout reuses the query-timeout validation rule.
      DirectQueryBaseSettings.DirectQueryBaseSettingsBuilder.validateExternalDatabaseQueryTimeout(
          timeTravelDiscoveryQueryTimeout);
      this.timeTravelDiscoveryQueryTimeoutValue = timeTravelDiscoveryQueryTimeout;
      this.timeTravelDiscoveryQueryTimeoutSet = true;
      return this;
    }

    /**
     * Package-private, so callers outside the package go through builder() or toBuilder().
     */
    DatabricksDirectQuerySettingsBuilder() {
    }

    // Default for externalDatabaseQueryTimeout
    private Duration externalDatabaseQueryTimeoutValue = DatabaseQueryUtil.DEFAULT_EXTERNAL_DATABASE_QUERY_TIMEOUT_LIMIT;
    /**
     * The initializer only shows in toString(). When the flag stays false, build() uses
     * defaultExternalDatabaseQueryTimeout() instead, which reads a different constant.
     */
    private boolean externalDatabaseQueryTimeoutSet = false;

    // Default for timeTravelDiscoveryQueryTimeout
    private Duration timeTravelDiscoveryQueryTimeoutValue = IDirectQueryTimeTravelSettings.DEFAULT_EXTERNAL_DATABASE_TIME_TRAVEL_DISCOVERY_TIMEOUT;
    /**
     * As above, build() replaces this initializer with defaultTimeTravelDiscoveryQueryTimeout()
     * when the flag is false.
     */
    private boolean timeTravelDiscoveryQueryTimeoutSet = false;

    /**
     * Specify the max number of steps in a multi steps query
     *
     * @param maxSubQueriesAllowedInMultiStepsQuery the maximum number of sub-queries allowed in a
     *     multi-step query.
     */
    public DatabricksDirectQuerySettings.DatabricksDirectQuerySettingsBuilder
        maxSubQueriesAllowedInMultiStepsQuery(int maxSubQueriesAllowedInMultiStepsQuery) {
      // There is no range check, so zero or negative counts are stored as given.
      this.maxSubQueriesAllowedInMultiStepsQueryValue = maxSubQueriesAllowedInMultiStepsQuery;
      this.maxSubQueriesAllowedInMultiStepsQuerySet = true;
      return this;
    }

    private boolean maxSubQueriesAllowedInMultiStepsQuerySet;

    private int maxSubQueriesAllowedInMultiStepsQueryValue;

    public DatabricksDirectQuerySettings.DatabricksDirectQuerySettingsBuilder getByKeyBehavior(
        GetByKeyBehavior getByKeyBehavior) {
      // A null argument still marks the field set, so build() keeps null instead of the default.
      this.getByKeyBehaviorValue = getByKeyBehavior;
      this.getByKeyBehaviorSet = true;
      return this;
    }

    private boolean getByKeyBehaviorSet;

    private GetByKeyBehavior getByKeyBehaviorValue;

    public DatabricksDirectQuerySettings.DatabricksDirectQuerySettingsBuilder useAutoVectorizer(
        boolean useAutoVectorizer) {
      this.useAutoVectorizerValue = useAutoVectorizer;
      this.useAutoVectorizerSet = true;
      return this;
    }

    private boolean useAutoVectorizerSet;

    private boolean useAutoVectorizerValue;

    public DatabricksDirectQuerySettings.DatabricksDirectQuerySettingsBuilder autoVectorizerDelimiter(String autoVectorizerDelimiter) {
      // A null delimiter counts as set and is kept by build().
      this.autoVectorizerDelimiterValue = autoVectorizerDelimiter;
      this.autoVectorizerDelimiterSet = true;
      return this;
    }

    private boolean autoVectorizerDelimiterSet;

    private String autoVectorizerDelimiterValue;

    public DatabricksDirectQuerySettings.DatabricksDirectQuerySettingsBuilder minThresholdForAutoVectorizer(int minThresholdForAutoVectorizer) {
      this.minThresholdForAutoVectorizerValue = minThresholdForAutoVectorizer;
      this.minThresholdForAutoVectorizerSet = true;
      return this;
    }

    private boolean minThresholdForAutoVectorizerSet;

    private int minThresholdForAutoVectorizerValue;

    public DatabricksDirectQuerySettingsBuilder timeTravelPolicy(TimeTravelPolicy timeTravelPolicy) {
      // A null policy counts as set and is kept by build(), after which useTimeTravel() throws.
      this.timeTravelPolicyValue = timeTravelPolicy;
      this.timeTravelPolicySet = true;
      return this;
    }

    private boolean timeTravelPolicySet;

    private TimeTravelPolicy timeTravelPolicyValue;


    public DatabricksDirectQuerySettings build() {
      // Each block below has the same shape: take the stored value, and fall back to the default
      // only when its setter was never called.
      Duration externalDatabaseQueryTimeout = this.externalDatabaseQueryTimeoutValue;
      if (!this.externalDatabaseQueryTimeoutSet) {
        externalDatabaseQueryTimeout =
            DatabricksDirectQuerySettings.defaultExternalDatabaseQueryTimeout();
      }

      int maxSubQueriesAllowedInMultiStepsQuery = this.maxSubQueriesAllowedInMultiStepsQueryValue;
      if (!this.maxSubQueriesAllowedInMultiStepsQuerySet) {
        maxSubQueriesAllowedInMultiStepsQuery =
            DatabricksDirectQuerySettings.defaultMaxSubQueriesAllowedInMultiStepsQuery();
      }

      IDirectQueryBaseSettings.GetByKeyBehavior getByKeyBehavior = this.getByKeyBehaviorValue;
      if (!this.getByKeyBehaviorSet) {
        getByKeyBehavior = DatabricksDirectQuerySettings.defaultGetByKeyBehavior();
      }

      boolean useAutoVectorizer = this.useAutoVectorizerValue;
      if (!this.useAutoVectorizerSet) {
        useAutoVectorizer = DatabricksDirectQuerySettings.defaultUseAutoVectorizer();
      }

      String autoVectorizerDelimiter = this.autoVectorizerDelimiterValue;
      if (!this.autoVectorizerDelimiterSet) {
        autoVectorizerDelimiter = DatabricksDirectQuerySettings.defaultAutoVectorizerDelimiter();
      }

      int minThresholdForAutoVectorizer = this.minThresholdForAutoVectorizerValue;
      if (!this.minThresholdForAutoVectorizerSet) {
        minThresholdForAutoVectorizer =
            DatabricksDirectQuerySettings.defaultMinThresholdForAutoVectorizer();
      }

      TimeTravelPolicy timeTravelPolicy = this.timeTravelPolicyValue;
      if (!this.timeTravelPolicySet) {
        timeTravelPolicy = DatabricksDirectQuerySettings.defaultTimeTravelPolicy();
      }

      Duration timeTravelDiscoveryQueryTimeout = this.timeTravelDiscoveryQueryTimeoutValue;
      if (!this.timeTravelDiscoveryQueryTimeoutSet) {
        timeTravelDiscoveryQueryTimeout =
            DatabricksDirectQuerySettings.defaultTimeTravelDiscoveryQueryTimeout();
      }

      // The argument order must match the field declaration order, because the Lombok all-args
      // constructor takes the fields in that order.
      return new DatabricksDirectQuerySettings(
          externalDatabaseQueryTimeout,
          maxSubQueriesAllowedInMultiStepsQuery,
          getByKeyBehavior,
          useAutoVectorizer,
          autoVectorizerDelimiter,
          minThresholdForAutoVectorizer,
          timeTravelPolicy,
          timeTravelDiscoveryQueryTimeout);
    }

    @Override
    public String toString() {
      // This prints raw builder values, not the defaults build() would substitute for unset
      // fields.
      return "DatabricksDirectQuerySettings.DatabricksDirectQuerySettingsBuilder(externalDatabaseQueryTimeout$value="
          + this.externalDatabaseQueryTimeoutValue
          + ", maxSubQueriesAllowedInMultiStepsQuery$value="
          + this.maxSubQueriesAllowedInMultiStepsQueryValue
          + ", getByKeyBehavior$value="
          + this.getByKeyBehaviorValue
          + ", useAutoVectorizer$value="
          + this.useAutoVectorizerValue
          + ", autoVectorizerDelimiter$value="
          + this.autoVectorizerDelimiterValue
          + ", minThresholdForAutoVectorizer$value="
          + this.minThresholdForAutoVectorizerValue
          + ", timeTravelPolicy$value="
          + this.timeTravelPolicyValue
          + ", timeTravelDiscoveryQueryTimeout$value="
          + this.timeTravelDiscoveryQueryTimeoutValue
          + ")";
    }
  }
}
