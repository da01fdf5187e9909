/*
 * Holds the Snowflake-specific direct-query settings as one immutable value and builds it through
 * a nested builder. Values reach it by setting builder fields one at a time, and each setter
 * records a "set" flag beside its value. build() then takes each value that was set and fills
 * every other field from a private default helper. toBuilder() copies an instance back into a new
 * builder so that one field can be changed and the settings rebuilt. The deprecated legacy factory
 * reads a property, starts from defaults() and overlays settings converted from the legacy form.
 * equals and hashCode cover the same sixteen fields.
 */
package com.ixdaro.database.snowflake.api;

import com.ixdaro.database.commons.api.settings.IDirectQueryBaseSettings;
import com.ixdaro.database.commons.api.settings.IDirectQueryEmulatedVectorSettings;
import com.ixdaro.database.commons.api.settings.IDirectQueryTimeTravelSettings;
import com.ixdaro.database.commons.internal.settings.DirectQueryBaseSettings;
import com.ixdaro.database.commons.internal.settings.DirectQueryEmulatedVectorSettings;
import com.ixdaro.database.snowflake.internal.settings.SettingsUtil;
import com.ixdaro.properties.PropertyRegistry;
import com.ixdaro.properties.impl.IxdaRoProperty;
import com.ixdaro.tech.composer.internal.features.FeatureFlagUtils;

import jakarta.annotation.Nullable;

import java.time.Duration;
import java.util.Objects;

public final class SnowflakeDirectQuerySettings
  implements IDirectQueryBaseSettings, IDirectQueryEmulatedVectorSettings,
    IDirectQueryTimeTravelSettings {

  /**
   * The builder's lastAlteredMargin setter compares against this value with Duration.equals, which
   * compares length only. So Duration.ofMillis(50) and Duration.ofNanos(50_000_000) both count as
   * the default, and neither triggers the experimental-settings check.
   */
  public static final Duration DEFAULT_LAST_ALTERED_MARGIN = Duration.ofMillis(50L);

  /**
   * Used by build() when maxResultSetSize was never set. The legacy factory also falls back to 0
   * when its property is absent.
   */
  public static final int DEFAULT_MAX_RESULT_SET_SIZE = 0;

  public static final String DEFAULT_ARRAY_AGG_WRAPPER_FUNCTION_NAME = null;

  /**
   * All five native array UDAF default helpers return this one constant, so an unset name of any
   * kind builds as null.
   */
  public static final String DEFAULT_NATIVE_ARRAY_UDAF_NAME = null;

  /**
   * Returned by defaultUseTimeTravel, so a builder that never calls useTimeTravel builds settings
   * with time travel on.
   */
  public static final boolean DEFAULT_USE_TIME_TRAVEL = true;

  /**
   * The timeout to apply to each External Database query.
   */
  private final Duration externalDatabaseQueryTimeout;

  /**
   * The maximum number of subQueries allowed in a multi-steps query.
   */
  private final int maxSubQueriesAllowedInMultiStepsQuery;

  /**
   * The behavior to adopt when querying data by key.
   */
  private final IDirectQueryBaseSettings.GetByKeyBehavior getByKeyBehavior;

  /**
   * Whether the use of Wide Table Auto Vectorizer is enabled or not.
   */
  private final boolean useAutoVectorizer;

  /**
   * The delimiter used by the Wide Table Auto Vectorizer.
   */
  private final String autoVectorizerDelimiter;

  /**
   * The threshold of Wide Tables for using Wide Table Auto Vectorizer.
   */
  private final int minThresholdForAutoVectorizer;

  /**
   * Whether this Snowflake Store will make use of external database time travel or not.
   */
  private final boolean useTimeTravel;

  /**
   * The timeout to apply to queries discovering the names of time-travel-enabled objects.
   */
  private Duration timeTravelDiscoveryQueryTimeout;

  /**
   * The maximum number of rows in a query result set (0 by default).
   */
  private final int maxResultSetSize;

  /**
   * The name of the ARRAY_AGG wrapper function, or null if none is available.
   */
  @Nullable
  private final String arrayAggWrapperFunctionName;

  /**
   * The name of the native array UDAF used for sums, or null if none is available.
   */
  @Nullable
  private final String sumNativeArrayUdafName;

  /**
   * The name of the native array UDAF used for long sums, or null if none is available.
   */
  @Nullable
  private final String longSumNativeArrayUdafName;

  /**
   * The name of the native array UDAF used for short sums, or null if none is available.
   */
  @Nullable
  private final String shortSumNativeArrayUdafName;

  /**
   * The name of the native array UDAF used for gross sums, or null if none is available.
   */
  @Nullable
  private final String grossSumNativeArrayUdafName;

  /**
   * The name of the native array UDAF used for sum scalar products, or null if none is available.
   */
  @Nullable
  private final String sumScalarProductNativeArrayUdafName;

  /**
   * The margin applied to last-altered times. Any value other than the default requires the
   * experimental settings feature.
   */
  private final Duration lastAlteredMargin;

  /**
   * Every builder flag is still false here, so each field comes from its default helper, for
   * example 500 sub-queries, a threshold of 50, time travel on and a 50 ms margin.
   */
  public static SnowflakeDirectQuerySettings defaults() {
    return builder().build();
  }

  /**
   * Builds settings from the global PropertyRegistry rather than from explicit builder calls. It
   * relies on the base and emulated-vector settings classes to read their own legacy values.
   */
  @Deprecated(since = "6.0.6", forRemoval = true)
  public static SnowflakeDirectQuerySettings createSettingsFromLegacy() {
    // A null string means the property is absent, and the size is then 0. Only when a value is
    // present is getRequiredInteger consulted, so an absent property never reaches that required
    // lookup.
    final int size =
      PropertyRegistry.getString(IxdaRoProperty.SNOWFLAKE_MAX_RESULTSET_SIZE) != null
      ? PropertyRegistry.getRequiredInteger(IxdaRoProperty.SNOWFLAKE_MAX_RESULTSET_SIZE)
      : 0;
    final DirectQueryBaseSettings baseSettings = DirectQueryBaseSettings.createSettingsFromLegacy();
    final DirectQueryEmulatedVectorSettings emulatedVectorSettings =
      DirectQueryEmulatedVectorSettings.createSettingsFromLegacy();
    // The base and emulated-vector values are merged onto defaults() first. maxResultSetSize is
    // applied afterwards through toBuilder, so the size read above replaces whatever the merged
    // result held for that field.
    return SettingsUtil.updateSettings(SnowflakeDirectQuerySettings.defaults(),
      baseSettings,
      emulatedVectorSettings
    )
      .toBuilder().maxResultSetSize(size).build();
  }

  /**
   * The private default* helpers are consulted only by build() for fields whose "set" flag is
   * false. An explicitly set value, even null, bypasses them.
   */
  private static Duration defaultExternalDatabaseQueryTimeout() {
    return IDirectQueryBaseSettings.DEFAULT_EXTERNAL_DATABASE_QUERY_TIMEOUT;
  }

  /**
   * The cap used when maxSubQueriesAllowedInMultiStepsQuery is never set on the builder.
   */
  private static int defaultMaxSubQueriesAllowedInMultiStepsQuery() {
    return 500;
  }

  private static IDirectQueryBaseSettings.GetByKeyBehavior defaultGetByKeyBehavior() {
    return IDirectQueryBaseSettings.DEFAULT_GET_BY_KEY_QUERY_BEHAVIOR;
  }

  private static boolean defaultUseAutoVectorizer() {
    return false;
  }

  private static String defaultAutoVectorizerDelimiter() {
    return "";
  }

  /**
   * The threshold used when minThresholdForAutoVectorizer is never set. The auto-vectorizer itself
   * defaults to off.
   */
  private static int defaultMinThresholdForAutoVectorizer() {
    return 50;
  }

  private static boolean defaultUseTimeTravel() {
    return DEFAULT_USE_TIME_TRAVEL;
  }

  /**
   * Matches the initial value of the builder's timeTravelDiscoveryQueryTimeoutValue field, so an
   * unset builder yields this value whichever branch build() takes.
   */
  private static Duration defaultTimeTravelDiscoveryQueryTimeout() {
    return IDirectQueryTimeTravelSettings.DEFAULT_EXTERNAL_DATABASE_TIME_TRAVEL_DISCOVERY_TIMEOUT;
  }

  private static int defaultMaxResultSetSize() {
    return DEFAULT_MAX_RESULT_SET_SIZE;
  }

  /**
   * This and the five UDAF helpers below return null, which the field comments define as no such
   * function being available.
   */
  private static String defaultArrayAggWrapperFunctionName() {
    return DEFAULT_ARRAY_AGG_WRAPPER_FUNCTION_NAME;
  }

  private static String defaultSumNativeArrayUdafName() {
    return DEFAULT_NATIVE_ARRAY_UDAF_NAME;
  }

  private static String defaultLongSumNativeArrayUdafName() {
    return DEFAULT_NATIVE_ARRAY_UDAF_NAME;
  }

  private static String defaultShortSumNativeArrayUdafName() {
    return DEFAULT_NATIVE_ARRAY_UDAF_NAME;
  }

  private static String defaultGrossSumNativeArrayUdafName() {
    return DEFAULT_NATIVE_ARRAY_UDAF_NAME;
  }

  private static String defaultSumScalarProductNativeArrayUdafName() {
    return DEFAULT_NATIVE_ARRAY_UDAF_NAME;
  }

  private static Duration defaultLastAlteredMargin() {
    return DEFAULT_LAST_ALTERED_MARGIN;
  }

  /**
   * Package-private, so code outside this package gets instances only through builder(),
   * toBuilder(), defaults() or the legacy factory. Arguments are stored as given with no checks
   * here. The timeout and margin checks run only in the builder setters.
   */
  SnowflakeDirectQuerySettings(final Duration externalDatabaseQueryTimeout,
                               final int maxSubQueriesAllowedInMultiStepsQuery,
                               final GetByKeyBehavior getByKeyBehavior,
                               final boolean useAutoVectorizer,
                               final String autoVectorizerDelimiter,
                               final int minThresholdForAutoVectorizer,
                               final boolean useTimeTravel,
                               final Duration timeTravelDiscoveryQueryTimeout,
                               final int maxResultSetSize,
                               final @Nullable String arrayAggWrapperFunctionName,
                               final @Nullable String sumNativeArrayUdafName,
                               final @Nullable String longSumNativeArrayUdafName,
                               final @Nullable String shortSumNativeArrayUdafName,
                               final @Nullable String grossSumNativeArrayUdafName,
                               final @Nullable String sumScalarProductNativeArrayUdafName,
                               final Duration lastAlteredMargin) {
    this.externalDatabaseQueryTimeout = externalDatabaseQueryTimeout;
    this.maxSubQueriesAllowedInMultiStepsQuery = maxSubQueriesAllowedInMultiStepsQuery;
    this.getByKeyBehavior = getByKeyBehavior;
    this.useAutoVectorizer = useAutoVectorizer;
    this.autoVectorizerDelimiter = autoVectorizerDelimiter;
    this.minThresholdForAutoVectorizer = minThresholdForAutoVectorizer;
    this.useTimeTravel = useTimeTravel;
    this.timeTravelDiscoveryQueryTimeout = timeTravelDiscoveryQueryTimeout;
    this.maxResultSetSize = maxResultSetSize;
    this.arrayAggWrapperFunctionName = arrayAggWrapperFunctionName;
    this.sumNativeArrayUdafName = sumNativeArrayUdafName;
    this.longSumNativeArrayUdafName = longSumNativeArrayUdafName;
    this.shortSumNativeArrayUdafName = shortSumNativeArrayUdafName;
    this.grossSumNativeArrayUdafName = grossSumNativeArrayUdafName;
    this.sumScalarProductNativeArrayUdafName = sumScalarProductNativeArrayUdafName;
    this.lastAlteredMargin = lastAlteredMargin;
  }

  public static SnowflakeDirectQuerySettingsBuilder builder() {
    return new SnowflakeDirectQuerySettingsBuilder();
  }

  /**
   * Every field passes through its setter, so every "set" flag becomes true and build() ignores
   * the defaults. It also reruns the setter checks: the timeout validation runs again, and a
   * non-default lastAlteredMargin calls ensureFeatureEnabled again.
   */
  public SnowflakeDirectQuerySettingsBuilder toBuilder() {
    return new SnowflakeDirectQuerySettingsBuilder()
      .externalDatabaseQueryTimeout(externalDatabaseQueryTimeout)
      .maxSubQueriesAllowedInMultiStepsQuery(maxSubQueriesAllowedInMultiStepsQuery)
      .getByKeyBehavior(getByKeyBehavior)
      .useAutoVectorizer(useAutoVectorizer)
      .autoVectorizerDelimiter(autoVectorizerDelimiter)
      .minThresholdForAutoVectorizer(minThresholdForAutoVectorizer)
      .useTimeTravel(useTimeTravel)
      .timeTravelDiscoveryQueryTimeout(timeTravelDiscoveryQueryTimeout)
      .maxResultSetSize(maxResultSetSize)
      .arrayAggWrapperFunctionName(arrayAggWrapperFunctionName)
      .sumNativeArrayUdafName(sumNativeArrayUdafName)
      .longSumNativeArrayUdafName(longSumNativeArrayUdafName)
      .shortSumNativeArrayUdafName(shortSumNativeArrayUdafName)
      .grossSumNativeArrayUdafName(grossSumNativeArrayUdafName)
      .sumScalarProductNativeArrayUdafName(sumScalarProductNativeArrayUdafName)
      .lastAlteredMargin(lastAlteredMargin);
  }

  /**
   * Two instances are equal when all sixteen accessor values match. Because the class is final,
   * the instanceof test cannot admit a subclass with extra state.
   */
  @Override
  public boolean equals(final Object o) {
    if (o == this) {
      return true;
    }
    if (!(o instanceof SnowflakeDirectQuerySettings other)) {
      return false;
    }
    // Primitive fields are compared with == first. The reference fields use Objects.equals, so two
    // nulls (for example two absent UDAF names) compare equal.
    return maxSubQueriesAllowedInMultiStepsQuery() == other.maxSubQueriesAllowedInMultiStepsQuery()
      && useAutoVectorizer() == other.useAutoVectorizer()
      && minThresholdForAutoVectorizer() == other.minThresholdForAutoVectorizer()
      && useTimeTravel() == other.useTimeTravel()
      && maxResultSetSize() == other.maxResultSetSize()
      && Objects.equals(externalDatabaseQueryTimeout(), other.externalDatabaseQueryTimeout())
      && Objects.equals(getByKeyBehavior(), other.getByKeyBehavior())
      && Objects.equals(autoVectorizerDelimiter(), other.autoVectorizerDelimiter())
      && Objects.equals(timeTravelDiscoveryQueryTimeout(), other.timeTravelDiscoveryQueryTimeout())
      && Objects.equals(arrayAggWrapperFunctionName(), other.arrayAggWrapperFunctionName())
      && Objects.equals(sumNativeArrayUdafName(), other.sumNativeArrayUdafName())
      && Objects.equals(longSumNativeArrayUdafName(), other.longSumNativeArrayUdafName())
      && Objects.equals(shortSumNativeArrayUdafName(), other.shortSumNativeArrayUdafName())
      && Objects.equals(grossSumNativeArrayUdafName(), other.grossSumNativeArrayUdafName())
      && Objects.equals(sumScalarProductNativeArrayUdafName(), other.sumScalarProductNativeArrayUdafName())
      && Objects.equals(lastAlteredMargin(), other.lastAlteredMargin());
  }

  /**
   * Folds the same sixteen fields as equals, in the same order, so equal instances always hash
   * equally. The int arithmetic may overflow and wrap, which is harmless for a hash.
   */
  @Override
  public int hashCode() {
    final int prime = 59;
    int result = 1;
    // With the default of 500 sub-queries, result becomes 1 * 59 + 500 = 559.
    result = result * prime + maxSubQueriesAllowedInMultiStepsQuery();
    // Booleans contribute 79 for true and 97 for false. With the auto-vectorizer off after the 559
    // above, result becomes 559 * 59 + 97 = 33078.
    result = result * prime + (useAutoVectorizer() ? 79 : 97);
    result = result * prime + minThresholdForAutoVectorizer();
    result = result * prime + (useTimeTravel() ? 79 : 97);
    result = result * prime + maxResultSetSize();
    result = result * prime + hashOf(externalDatabaseQueryTimeout());
    result = result * prime + hashOf(getByKeyBehavior());
    result = result * prime + hashOf(autoVectorizerDelimiter());
    result = result * prime + hashOf(timeTravelDiscoveryQueryTimeout());
    result = result * prime + hashOf(arrayAggWrapperFunctionName());
    result = result * prime + hashOf(sumNativeArrayUdafName());
    result = result * prime + hashOf(longSumNativeArrayUdafName());
    result = result * prime + hashOf(shortSumNativeArrayUdafName());
    result = result * prime + hashOf(grossSumNativeArrayUdafName());
    result = result * prime + hashOf(sumScalarProductNativeArrayUdafName());
    result = result * prime + hashOf(lastAlteredMargin());
    return result;
  }

  /**
   * Gives null references the fixed contribution 43 instead of calling hashCode on them. Each
   * default null UDAF name therefore adds 43 at its step.
   */
  private static int hashOf(final Object value) {
    return value == null ? 43 : value.hashCode();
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
  public IDirectQueryBaseSettings.GetByKeyBehavior getByKeyBehavior() {
    return getByKeyBehavior;
  }

  @Override
  public boolean useAutoVectorizer() {
    return useAutoVectorizer;
  }

  @Override
  public String autoVectorizerDelimiter() {
    return autoVectorizerDelimiter;
  }

  @Override
  public int minThresholdForAutoVectorizer() {
    return minThresholdForAutoVectorizer;
  }

  @Override
  public boolean useTimeTravel() {
    return useTimeTravel;
  }

  public Duration timeTravelDiscoveryQueryTimeout() {
    return timeTravelDiscoveryQueryTimeout;
  }

  public int maxResultSetSize() {
    return maxResultSetSize;
  }

  @Nullable
  public String arrayAggWrapperFunctionName() {
    return arrayAggWrapperFunctionName;
  }

  @Nullable
  public String sumNativeArrayUdafName() {
    return sumNativeArrayUdafName;
  }

  @Nullable
  public String longSumNativeArrayUdafName() {
    return longSumNativeArrayUdafName;
  }

  @Nullable
  public String shortSumNativeArrayUdafName() {
    return shortSumNativeArrayUdafName;
  }

  @Nullable
  public String grossSumNativeArrayUdafName() {
    return grossSumNativeArrayUdafName;
  }

  @Nullable
  public String sumScalarProductNativeArrayUdafName() {
    return sumScalarProductNativeArrayUdafName;
  }

  public Duration lastAlteredMargin() {
    return lastAlteredMargin;
  }

  /**
   * Each field is a pair: a value, and a boolean recording whether its setter was called. That
   * flag, not the value, decides whether build() uses the caller's value or a default, so a setter
   * given null or 0 is honored.
   */
  public static class SnowflakeDirectQuerySettingsBuilder {

    /**
     * Until its setter is called, each value field here holds the Java default (false, 0 or null).
     * build() never reads those values while the flag is false, but toString prints them as they
     * are.
     */
    private boolean maxSubQueriesAllowedInMultiStepsQuerySet;
    private int maxSubQueriesAllowedInMultiStepsQueryValue;
    private boolean getByKeyBehaviorSet;
    private IDirectQueryBaseSettings.GetByKeyBehavior getByKeyBehaviorValue;
    private boolean useAutoVectorizerSet;
    private boolean useAutoVectorizerValue;
    private boolean autoVectorizerDelimiterSet;
    private String autoVectorizerDelimiterValue;
    private boolean minThresholdForAutoVectorizerSet;
    private int minThresholdForAutoVectorizerValue;
    private boolean useTimeTravelSet;
    private boolean useTimeTravelValue;
    private boolean maxResultSetSizeSet;
    private int maxResultSetSizeValue;
    private boolean arrayAggWrapperFunctionNameSet;
    private String arrayAggWrapperFunctionNameValue;
    private boolean sumNativeArrayUdafNameSet;
    private String sumNativeArrayUdafNameValue;
    private boolean longSumNativeArrayUdafNameSet;
    private String longSumNativeArrayUdafNameValue;
    private boolean shortSumNativeArrayUdafNameSet;
    private String shortSumNativeArrayUdafNameValue;
    private boolean grossSumNativeArrayUdafNameSet;
    private String grossSumNativeArrayUdafNameValue;
    private boolean sumScalarProductNativeArrayUdafNameSet;
    private String sumScalarProductNativeArrayUdafNameValue;
    /**
     * Only the three Duration values start out as defaults. For these, the "set" flag and the
     * initial value lead to the same result when no setter is called.
     */
    private Duration externalDatabaseQueryTimeoutValue = IDirectQueryBaseSettings.DEFAULT_EXTERNAL_DATABASE_QUERY_TIMEOUT;
    private boolean externalDatabaseQueryTimeoutSet = false;
    private Duration timeTravelDiscoveryQueryTimeoutValue =
      IDirectQueryTimeTravelSettings.DEFAULT_EXTERNAL_DATABASE_TIME_TRAVEL_DISCOVERY_TIMEOUT;
    private boolean timeTravelDiscoveryQueryTimeoutSet = false;
    private Duration lastAlteredMarginValue = SnowflakeDirectQuerySettings.DEFAULT_LAST_ALTERED_MARGIN;
    private boolean lastAlteredMarginSet = false;

    /**
     * Package-private, so callers outside the package get a builder from builder() or toBuilder().
     */
    SnowflakeDirectQuerySettingsBuilder() {}

    /**
     * The timeout is validated before it is stored. If validation throws, neither the value nor
     * its flag changes.
     */
    public SnowflakeDirectQuerySettingsBuilder externalDatabaseQueryTimeout(final Duration externalDatabaseQueryTimeout) {
      DirectQueryBaseSettings.DirectQueryBaseSettingsBuilder.validateExternalDatabaseQueryTimeout(externalDatabaseQueryTimeout);
      this.externalDatabaseQueryTimeoutValue = externalDatabaseQueryTimeout;
      this.externalDatabaseQueryTimeoutSet = true;
      return this;
    }

    /**
     * This runs the same validation as the external database query timeout, so both durations are
     * held to one rule.
     */
    public SnowflakeDirectQuerySettingsBuilder timeTravelDiscoveryQueryTimeout(final Duration timeTravelDiscoveryQueryTimeout) {
      DirectQueryBaseSettings.DirectQueryBaseSettingsBuilder.validateExternalDatabaseQueryTimeout(timeTravelDiscoveryQueryTimeout);
      this.timeTravelDiscoveryQueryTimeoutValue = timeTravelDiscoveryQueryTimeout;
      this.timeTravelDiscoveryQueryTimeoutSet = true;
      return this;
    }

    /**
     * A null argument fails at the equals call before anything is stored. Any value other than the
     * 50 ms default requires the experimental-settings feature. ensureFeatureEnabled is called
     * before the assignment, so a rejected margin leaves the builder unchanged.
     */
    public SnowflakeDirectQuerySettingsBuilder lastAlteredMargin(final Duration lastAlteredMargin) {
      if (!lastAlteredMargin.equals(DEFAULT_LAST_ALTERED_MARGIN)) {
        FeatureFlagUtils.ensureFeatureEnabled(FeatureFlagUtils.Features.EXPERIMENTAL_SETTINGS);
      }
      this.lastAlteredMarginValue = lastAlteredMargin;
      this.lastAlteredMarginSet = true;
      return this;
    }

    public SnowflakeDirectQuerySettingsBuilder maxSubQueriesAllowedInMultiStepsQuery(final int maxSubQueriesAllowedInMultiStepsQuery) {
      this.maxSubQueriesAllowedInMultiStepsQueryValue = maxSubQueriesAllowedInMultiStepsQuery;
      this.maxSubQueriesAllowedInMultiStepsQuerySet = true;
      return this;
    }

    /**
     * null is stored and flagged as set, so build() yields a null behavior rather than falling
     * back to the default.
     */
    public SnowflakeDirectQuerySettingsBuilder getByKeyBehavior(final IDirectQueryBaseSettings.GetByKeyBehavior getByKeyBehavior) {
      this.getByKeyBehaviorValue = getByKeyBehavior;
      this.getByKeyBehaviorSet = true;
      return this;
    }

    public SnowflakeDirectQuerySettingsBuilder useAutoVectorizer(final boolean useAutoVectorizer) {
      this.useAutoVectorizerValue = useAutoVectorizer;
      this.useAutoVectorizerSet = true;
      return this;
    }

    /**
     * As with the other reference setters, an explicit null is kept through build() instead of
     * being replaced by the default delimiter.
     */
    public SnowflakeDirectQuerySettingsBuilder autoVectorizerDelimiter(final String autoVectorizerDelimiter) {
      this.autoVectorizerDelimiterValue = autoVectorizerDelimiter;
      this.autoVectorizerDelimiterSet = true;
      return this;
    }

    public SnowflakeDirectQuerySettingsBuilder minThresholdForAutoVectorizer(final int minThresholdForAutoVectorizer) {
      this.minThresholdForAutoVectorizerValue = minThresholdForAutoVectorizer;
      this.minThresholdForAutoVectorizerSet = true;
      return this;
    }

    public SnowflakeDirectQuerySettingsBuilder useTimeTravel(final boolean useTimeTravel) {
      this.useTimeTravelValue = useTimeTravel;
      this.useTimeTravelSet = true;
      return this;
    }

    /**
     * The value is stored without a range check, so negative sizes reach the built settings
     * unchanged.
     */
    public SnowflakeDirectQuerySettingsBuilder maxResultSetSize(final int maxResultSetSize) {
      this.maxResultSetSizeValue = maxResultSetSize;
      this.maxResultSetSizeSet = true;
      return this;
    }

    /**
     * This and the UDAF name setters below accept null. Because the flag is still set, calling
     * with null builds the same result as the default.
     */
    public SnowflakeDirectQuerySettingsBuilder arrayAggWrapperFunctionName(final @Nullable String arrayAggWrapperFunctionName) {
      this.arrayAggWrapperFunctionNameValue = arrayAggWrapperFunctionName;
      this.arrayAggWrapperFunctionNameSet = true;
      return this;
    }

    public SnowflakeDirectQuerySettingsBuilder sumNativeArrayUdafName(final @Nullable String sumNativeArrayUdafName) {
      this.sumNativeArrayUdafNameValue = sumNativeArrayUdafName;
      this.sumNativeArrayUdafNameSet = true;
      return this;
    }

    public SnowflakeDirectQuerySettingsBuilder longSumNativeArrayUdafName(final @Nullable String longSumNativeArrayUdafName) {
      this.longSumNativeArrayUdafNameValue = longSumNativeArrayUdafName;
      this.longSumNativeArrayUdafNameSet = true;
      return this;
    }

    public SnowflakeDirectQuerySettingsBuilder shortSumNativeArrayUdafName(final @Nullable String shortSumNativeArrayUdafName) {
      this.shortSumNativeArrayUdafNameValue = shortSumNativeArrayUdafName;
      this.shortSumNativeArrayUdafNameSet = true;
      return this;
    }

    public SnowflakeDirectQuerySettingsBuilder grossSumNativeArrayUdafName(final @Nullable String grossSumNativeArrayUdafName) {
      this.grossSumNativeArrayUdafNameValue = grossSumNativeArrayUdafName;
      this.grossSumNativeArrayUdafNameSet = true;
      return this;
    }

    public SnowflakeDirectQuerySettingsBuilder sumScalarProductNativeArrayUdafName(final @Nullable String sumScalarProductNativeArrayUdafName) {
      this.sumScalarProductNativeArrayUdafNameValue = sumScalarProductNativeArrayUdafName;
      this.sumScalarProductNativeArrayUdafNameSet = true;
      return this;
    }

    /**
     * Each constructor argument is chosen by its "set" flag. For example, a builder with only
     * useTimeTravel(false) called yields time travel off, 500 sub-queries and a 50 ms margin. Each
     * call builds a new instance, and the builder can be reused.
     */
    public SnowflakeDirectQuerySettings build() {
      return new SnowflakeDirectQuerySettings(
        externalDatabaseQueryTimeoutSet ? externalDatabaseQueryTimeoutValue : defaultExternalDatabaseQueryTimeout(),
        maxSubQueriesAllowedInMultiStepsQuerySet
          ? maxSubQueriesAllowedInMultiStepsQueryValue
          : defaultMaxSubQueriesAllowedInMultiStepsQuery(),
        getByKeyBehaviorSet ? getByKeyBehaviorValue : defaultGetByKeyBehavior(),
        useAutoVectorizerSet ? useAutoVectorizerValue : defaultUseAutoVectorizer(),
        autoVectorizerDelimiterSet ? autoVectorizerDelimiterValue : defaultAutoVectorizerDelimiter(),
        minThresholdForAutoVectorizerSet ? minThresholdForAutoVectorizerValue : defaultMinThresholdForAutoVectorizer(),
        useTimeTravelSet ? useTimeTravelValue : defaultUseTimeTravel(),
        timeTravelDiscoveryQueryTimeoutSet
          ? timeTravelDiscoveryQueryTimeoutValue
          : defaultTimeTravelDiscoveryQueryTimeout(),
        maxResultSetSizeSet ? maxResultSetSizeValue : defaultMaxResultSetSize(),
        arrayAggWrapperFunctionNameSet ? arrayAggWrapperFunctionNameValue : defaultArrayAggWrapperFunctionName(),
        sumNativeArrayUdafNameSet ? sumNativeArrayUdafNameValue : defaultSumNativeArrayUdafName(),
        longSumNativeArrayUdafNameSet ? longSumNativeArrayUdafNameValue : defaultLongSumNativeArrayUdafName(),
        shortSumNativeArrayUdafNameSet ? shortSumNativeArrayUdafNameValue : defaultShortSumNativeArrayUdafName(),
        grossSumNativeArrayUdafNameSet ? grossSumNativeArrayUdafNameValue : defaultGrossSumNativeArrayUdafName(),
        sumScalarProductNativeArrayUdafNameSet
          ? sumScalarProductNativeArrayUdafNameValue
          : defaultSumScalarProductNativeArrayUdafName(),
        lastAlteredMarginSet ? lastAlteredMarginValue : defaultLastAlteredMargin()
      );
    }

    /**
     * Prints the raw value fields, not the values build() would pick. An unset
     * maxSubQueriesAllowedInMultiStepsQuery shows as 0 here even though build() would use 500.
     */
    @Override
    public String toString() {
      return "SnowflakeDirectQuerySettings.SnowflakeDirectQuerySettingsBuilder(externalDatabaseQueryTimeout$value="
        + externalDatabaseQueryTimeoutValue + ", maxSubQueriesAllowedInMultiStepsQuery$value="
        + maxSubQueriesAllowedInMultiStepsQueryValue + ", getByKeyBehavior$value=" + getByKeyBehaviorValue
        + ", useAutoVectorizer$value=" + useAutoVectorizerValue + ", autoVectorizerDelimiter$value="
        + autoVectorizerDelimiterValue + ", minThresholdForAutoVectorizer$value="
        + minThresholdForAutoVectorizerValue + ", useTimeTravel$value=" + useTimeTravelValue
        + ", timeTravelDiscoveryQueryTimeout$value=" + timeTravelDiscoveryQueryTimeoutValue
        + ", maxResultSetSize$value=" + maxResultSetSizeValue + ", arrayAggWrapperFunctionName$value="
        + arrayAggWrapperFunctionNameValue + ", sumNativeArrayUdafName$value="
        + sumNativeArrayUdafNameValue + ", longSumNativeArrayUdafName$value="
        + longSumNativeArrayUdafNameValue + ", shortSumNativeArrayUdafName$value="
        + shortSumNativeArrayUdafNameValue + ", grossSumNativeArrayUdafName$value="
        + grossSumNativeArrayUdafNameValue + ", sumScalarProductNativeArrayUdafName$value="
        + sumScalarProductNativeArrayUdafNameValue + ", lastAlteredMargin$value=" + lastAlteredMarginValue
        + ")";
    }
  }

}
