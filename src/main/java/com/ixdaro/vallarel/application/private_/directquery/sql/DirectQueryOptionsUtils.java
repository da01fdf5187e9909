package com.ixdaro.vallarel.application.private_.directquery.sql;

import com.ixdaro.database.api.IDatabaseSettings;
import com.ixdaro.database.api.settings.DiscovererSettings;
import com.ixdaro.database.internal.DefaultsSettings;
import com.ixdaro.database.sql.api.schema.EmulatedTimeTravelDescription;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeParseException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;

import org.jspecify.annotations.Nullable;

/**
 * Reads the options of a DirectQuery connection. The option keys are the constant names of the
 * option enums; a missing option takes its default, an unknown key or a malformed value is
 * refused with an {@link IllegalArgumentException}.
 */
public final class DirectQueryOptionsUtils {

  /** Default of {@link BaseOptions#MAX_SUB_QUERIES_ALLOWED_IN_MULTI_STEP_QUERY}. */
  public static final int DEFAULT_MAX_SUB_QUERIES_ALLOWED_IN_MULTI_STEP_QUERY = 500;

  private DirectQueryOptionsUtils() {}

  /**
   * Refuses the options whose key is not a constant name of one of the given enums.
   *
   * @param options the options
   * @param optionEnums the enums of the accepted option keys
   * @throws IllegalArgumentException naming the unknown keys and the accepted ones
   */
  @SafeVarargs
  public static void validateOptions(
      final Map<String, String> options, final Class<? extends Enum<?>>... optionEnums) {
    final Set<String> accepted = new TreeSet<>();
    for (final Class<? extends Enum<?>> optionEnum : optionEnums) {
      for (final Enum<?> constant : optionEnum.getEnumConstants()) {
        accepted.add(constant.name());
      }
    }
    final Set<String> unknown = new TreeSet<>(options.keySet());
    unknown.removeAll(accepted);
    if (!unknown.isEmpty()) {
      throw new IllegalArgumentException(
          "Unknown DirectQuery option(s) " + unknown + ". Accepted options: " + accepted);
    }
  }

  /**
   * @param optionKey the key of the cache option
   * @param options the options
   * @param defaultValue the value when the option is missing (may be {@code null})
   * @return the value of the option ({@code true} or {@code false}), or the default
   */
  public static Boolean parseUseCache(
      final String optionKey, final Map<String, String> options, final Boolean defaultValue) {
    final String value = options.get(optionKey);
    return value == null ? defaultValue : Boolean.valueOf(parseBoolean(optionKey, value));
  }

  private static boolean parseBoolean(final String key, final String value) {
    if ("true".equalsIgnoreCase(value)) {
      return true;
    }
    if ("false".equalsIgnoreCase(value)) {
      return false;
    }
    throw malformed(key, value, "true or false");
  }

  private static <T> T parse(
      final Map<String, String> options,
      final Enum<?> option,
      final T defaultValue,
      final Function<String, T> parser,
      final String expected) {
    final String value = options.get(option.name());
    if (value == null) {
      return defaultValue;
    }
    try {
      return parser.apply(value.trim());
    } catch (IllegalArgumentException | DateTimeParseException e) {
      throw malformed(option.name(), value, expected);
    }
  }

  private static IllegalArgumentException malformed(
      final String key, final String value, final String expected) {
    return new IllegalArgumentException(
        "Invalid value '" + value + "' for DirectQuery option " + key + ": expected " + expected);
  }

  private static <E extends Enum<E>> String constantsOf(final Class<E> enumClass) {
    return "one of " + Arrays.toString(enumClass.getEnumConstants());
  }

  /** Options every DirectQuery database accepts. */
  public enum BaseOptions {
    /** Time limit of a query, ISO-8601 duration (e.g. {@code PT30S}). */
    EXTERNAL_DATABASE_QUERY_TIMEOUT,
    /** Time limit of a query feeding the application, ISO-8601 duration. */
    EXTERNAL_DATABASE_FEEDING_QUERY_TIMEOUT,
    /** Number of sub-queries a multi-step query may run. */
    MAX_SUB_QUERIES_ALLOWED_IN_MULTI_STEP_QUERY,
    /** Behaviour of get-by-key queries, a {@link IDatabaseSettings.GetByKeyBehavior} name. */
    GET_BY_KEY_BEHAVIOR,
    /** Use of clustering fields, a {@link IDatabaseSettings.UseClusteringFields} name. */
    USE_CLUSTERING_FIELDS;

    /**
     * @param options the options
     * @return the query timeout
     */
    public static Duration parseExternalDatabaseQueryTimeout(final Map<String, String> options) {
      return parse(
          options,
          EXTERNAL_DATABASE_QUERY_TIMEOUT,
          DefaultsSettings.DEFAULT_EXTERNAL_DATABASE_QUERY_TIMEOUT_LIMIT,
          Duration::parse,
          "an ISO-8601 duration such as PT30S");
    }

    /**
     * @param options the options
     * @return the feeding query timeout
     */
    public static Duration parseExternalDatabaseFeedingQueryTimeout(
        final Map<String, String> options) {
      return parse(
          options,
          EXTERNAL_DATABASE_FEEDING_QUERY_TIMEOUT,
          IDatabaseSettings.DEFAULT_FEEDING_QUERY_TIMEOUT_LIMIT,
          Duration::parse,
          "an ISO-8601 duration such as PT30S");
    }

    /**
     * @param options the options
     * @return the number of sub-queries a multi-step query may run
     */
    public static int parseMaxSubQueriesAllowedInMultiStepQuery(final Map<String, String> options) {
      return parse(
          options,
          MAX_SUB_QUERIES_ALLOWED_IN_MULTI_STEP_QUERY,
          DEFAULT_MAX_SUB_QUERIES_ALLOWED_IN_MULTI_STEP_QUERY,
          Integer::valueOf,
          "an integer");
    }

    /**
     * @param options the options
     * @return the behaviour of get-by-key queries
     */
    public static IDatabaseSettings.GetByKeyBehavior parseGetByKeyBehavior(
        final Map<String, String> options) {
      return parse(
          options,
          GET_BY_KEY_BEHAVIOR,
          IDatabaseSettings.DEFAULT_GET_BY_KEY_QUERY_BEHAVIOR,
          IDatabaseSettings.GetByKeyBehavior::valueOf,
          constantsOf(IDatabaseSettings.GetByKeyBehavior.class));
    }

    /**
     * @param options the options
     * @return the use of clustering fields
     */
    public static IDatabaseSettings.UseClusteringFields parseUseClusteringFields(
        final Map<String, String> options) {
      return parse(
          options,
          USE_CLUSTERING_FIELDS,
          IDatabaseSettings.DEFAULT_USE_CLUSTERING_FIELDS,
          IDatabaseSettings.UseClusteringFields::valueOf,
          constantsOf(IDatabaseSettings.UseClusteringFields.class));
    }
  }

  /** Options of the discovery of the external tables. */
  public enum DiscovererOptions {
    /** Whether columns named with a common prefix and an index are read as one vector field. */
    USE_AUTO_VECTORIZER,
    /** The delimiter between the prefix and the index of such columns. */
    AUTO_VECTORIZER_DELIMITER,
    /** The number of such columns from which they are read as a vector. */
    MIN_THRESHOLD_FOR_AUTO_VECTORIZER;

    /**
     * @param options the options
     * @return the discoverer settings, with defaults for the missing options
     */
    public static DiscovererSettings parseDiscovererOptions(final Map<String, String> options) {
      final DiscovererSettings.DiscovererSettingsBuilder builder = DiscovererSettings.builder();
      final String useAutoVectorizer = options.get(USE_AUTO_VECTORIZER.name());
      if (useAutoVectorizer != null) {
        builder.useAutoVectorizer(parseBoolean(USE_AUTO_VECTORIZER.name(), useAutoVectorizer));
      }
      final String delimiter = options.get(AUTO_VECTORIZER_DELIMITER.name());
      if (delimiter != null) {
        builder.autoVectorizerDelimiter(delimiter);
      }
      if (options.containsKey(MIN_THRESHOLD_FOR_AUTO_VECTORIZER.name())) {
        builder.minThresholdForAutoVectorizer(
            parse(options, MIN_THRESHOLD_FOR_AUTO_VECTORIZER, 0, Integer::valueOf, "an integer"));
      }
      return builder.build();
    }
  }

  /** Options of emulated time travel (a version column per table). */
  public enum EmulatedTimeTravelOptions {
    /** The version column of each table: {@code table=column,table2=column2}. */
    EMULATED_TIME_TRAVEL_VERSION_FIELDS,
    /**
     * The version of an empty table: an integer, an ISO date-time or an ISO date (its type is the
     * type of the versions). 0 by default.
     */
    EMULATED_TIME_TRAVEL_EMPTY_TABLE_VERSION;

    /**
     * @param options the options
     * @return the emulated time travel, or {@code null} when no version field is given
     */
    public static @Nullable EmulatedTimeTravelDescription parseEmulatedTimeTravel(
        final Map<String, String> options) {
      final Map<String, String> versionFields =
          parse(
              options,
              EMULATED_TIME_TRAVEL_VERSION_FIELDS,
              null,
              EmulatedTimeTravelOptions::parseVersionFields,
              "table=column pairs separated by commas");
      if (versionFields == null) {
        return null;
      }
      final EmulatedTimeTravelDescription.EmulatedTimeTravelDescriptionBuilder builder =
          EmulatedTimeTravelDescription.builder().versionFields(versionFields);
      final Object emptyTableVersion =
          parse(
              options,
              EMULATED_TIME_TRAVEL_EMPTY_TABLE_VERSION,
              null,
              EmulatedTimeTravelOptions::parseVersion,
              "an integer, an ISO date-time or an ISO date");
      if (emptyTableVersion != null) {
        builder.emptyTableVersion(emptyTableVersion);
      }
      return builder.build();
    }

    private static Map<String, String> parseVersionFields(final String value) {
      final Map<String, String> fields = new LinkedHashMap<>();
      for (final String pair : value.split(",")) {
        final String[] tableAndColumn = pair.split("=", -1);
        if (tableAndColumn.length != 2
            || tableAndColumn[0].isBlank()
            || tableAndColumn[1].isBlank()) {
          throw new IllegalArgumentException(pair);
        }
        fields.put(tableAndColumn[0].trim(), tableAndColumn[1].trim());
      }
      return fields;
    }

    private static Object parseVersion(final String value) {
      if (value.matches("-?\\d+")) {
        return Long.valueOf(value);
      }
      return value.contains("T") ? LocalDateTime.parse(value) : LocalDate.parse(value);
    }
  }

  /** Option of native time travel. */
  public enum TimeTravelOptions {
    /** Whether the native time travel of the database is used. */
    USE_TIME_TRAVEL;

    /**
     * @param options the options
     * @param defaultValue {@code "true"} or {@code "false"}, used when the option is missing
     * @return whether native time travel is used
     */
    public static boolean parseUseTimeTravel(
        final Map<String, String> options, final String defaultValue) {
      return parseBoolean(
          USE_TIME_TRAVEL.name(), options.getOrDefault(USE_TIME_TRAVEL.name(), defaultValue));
    }
  }
}
