package com.ixdaro.vallarel.application.private_.directquery.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixdaro.database.api.IDatabaseSettings;
import com.ixdaro.database.sql.api.schema.EmulatedTimeTravelDescription;
import com.ixdaro.vallarel.application.private_.directquery.sql.DirectQueryOptionsUtils.BaseOptions;
import com.ixdaro.vallarel.application.private_.directquery.sql.DirectQueryOptionsUtils.EmulatedTimeTravelOptions;
import com.ixdaro.vallarel.application.private_.directquery.sql.DirectQueryOptionsUtils.TimeTravelOptions;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Map;

import org.junit.jupiter.api.Test;

class DirectQueryOptionsUtilsTest {

  @Test
  void optionsReachTheirValuesAndMissingOnesTakeDefaults() {
    final Map<String, String> options =
        Map.of(
            "EXTERNAL_DATABASE_QUERY_TIMEOUT", "PT5S",
            "MAX_SUB_QUERIES_ALLOWED_IN_MULTI_STEP_QUERY", "12",
            "GET_BY_KEY_BEHAVIOR", "DENY",
            "EMULATED_TIME_TRAVEL_VERSION_FIELDS", "trades=version, risks = updated",
            "EMULATED_TIME_TRAVEL_EMPTY_TABLE_VERSION", "2024-01-01T00:00");
    DirectQueryOptionsUtils.validateOptions(
        options, BaseOptions.class, EmulatedTimeTravelOptions.class);

    assertEquals(Duration.ofSeconds(5), BaseOptions.parseExternalDatabaseQueryTimeout(options));
    assertEquals(12, BaseOptions.parseMaxSubQueriesAllowedInMultiStepQuery(options));
    assertEquals(
        IDatabaseSettings.GetByKeyBehavior.DENY, BaseOptions.parseGetByKeyBehavior(options));
    assertEquals(
        IDatabaseSettings.DEFAULT_FEEDING_QUERY_TIMEOUT_LIMIT,
        BaseOptions.parseExternalDatabaseFeedingQueryTimeout(options));

    final EmulatedTimeTravelDescription timeTravel =
        EmulatedTimeTravelOptions.parseEmulatedTimeTravel(options);
    assertEquals("updated", timeTravel.getVersionField("risks"));
    assertEquals(LocalDateTime.of(2024, 1, 1, 0, 0), timeTravel.getEmptyTableVersion());
    assertNull(EmulatedTimeTravelOptions.parseEmulatedTimeTravel(Map.of()));

    assertFalse(TimeTravelOptions.parseUseTimeTravel(options, "false"));
    assertTrue(TimeTravelOptions.parseUseTimeTravel(Map.of("USE_TIME_TRAVEL", "TRUE"), "false"));
    assertNull(DirectQueryOptionsUtils.parseUseCache("USE_CACHE", options, null));
  }

  @Test
  void unknownKeyIsRefused() {
    final IllegalArgumentException e =
        assertThrows(
            IllegalArgumentException.class,
            () ->
                DirectQueryOptionsUtils.validateOptions(
                    Map.of("GET_BY_KEY_BEHAVIOR", "ALLOW", "USE_TIME_TRAVEL", "true"),
                    BaseOptions.class));
    assertEquals(
        "Unknown DirectQuery option(s) [USE_TIME_TRAVEL]. Accepted options: "
            + "[EXTERNAL_DATABASE_FEEDING_QUERY_TIMEOUT, EXTERNAL_DATABASE_QUERY_TIMEOUT, "
            + "GET_BY_KEY_BEHAVIOR, MAX_SUB_QUERIES_ALLOWED_IN_MULTI_STEP_QUERY, "
            + "USE_CLUSTERING_FIELDS]",
        e.getMessage());
  }

  @Test
  void malformedValuesAreRefused() {
    final IllegalArgumentException timeout =
        assertThrows(
            IllegalArgumentException.class,
            () ->
                BaseOptions.parseExternalDatabaseQueryTimeout(
                    Map.of("EXTERNAL_DATABASE_QUERY_TIMEOUT", "30 seconds")));
    assertEquals(
        "Invalid value '30 seconds' for DirectQuery option EXTERNAL_DATABASE_QUERY_TIMEOUT:"
            + " expected an ISO-8601 duration such as PT30S",
        timeout.getMessage());
    final IllegalArgumentException fields =
        assertThrows(
            IllegalArgumentException.class,
            () ->
                EmulatedTimeTravelOptions.parseEmulatedTimeTravel(
                    Map.of("EMULATED_TIME_TRAVEL_VERSION_FIELDS", "trades")));
    assertTrue(fields.getMessage().contains("EMULATED_TIME_TRAVEL_VERSION_FIELDS"));
    assertThrows(
        IllegalArgumentException.class,
        () -> DirectQueryOptionsUtils.parseUseCache("USE_CACHE", Map.of("USE_CACHE", "yes"), true));
  }
}
