/*
 * Tests the Snowflake DirectQuery API through the Snowflake JDBC driver, pointed at the service
 * that setUp starts, which runs the SQL on the local PostgreSQL. setUp rebuilds the snowflake_test
 * schema with a single sale table and starts one application that all tests share; the table's ver
 * column drives emulated time travel. Options go through options(), which always starts from
 * USE_TIME_TRAVEL=false. versions() builds the table's versions directly over a manager's
 * configuration, because connectToDatabase ends at the licence check. The tests cover option
 * validation, table discovery and type mapping, list, get-by-key, distinct and chunked aggregate
 * queries, and versions read as of the ver column.
 */
package com.ixdaro.vallarel.directquery.snowflake.private_;

import static com.ixdaro.database.sql.internal.jdbc.PgTestTables.execute;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixdaro.database.api.conditions.BaseConditions;
import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.query.DistinctQuery;
import com.ixdaro.database.api.query.GetByKeyQuery;
import com.ixdaro.database.api.query.IQueryRunner;
import com.ixdaro.database.api.query.ListQuery;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.internal.query.IAggregateCursor;
import com.ixdaro.database.internal.query.IPreparedAggregateQuery;
import com.ixdaro.database.snowflake.api.SnowflakeDatabaseSettings;
import com.ixdaro.database.snowflake.internal.config.SnowflakeConfiguration;
import com.ixdaro.database.snowflake.private_.query.SnowflakeParsingTaskFactory;
import com.ixdaro.database.sql.api.schema.SqlTableId;
import com.ixdaro.database.sql.internal.jdbc.JdbcDataVersion;
import com.ixdaro.database.sql.internal.jdbc.PgTestTables;
import com.ixdaro.database.sql.internal.jdbc.query.GenericResultSetReaderFactory;
import com.ixdaro.database.sql.internal.jdbc.query.JdbcQueryRunner;
import com.ixdaro.database.sql.internal.schema.descriptions.InternalSchemaDescription;
import com.ixdaro.database.sql.internal.schema.descriptions.InternalTableDescription;
import com.ixdaro.database.sql.internal.version.ISqlVersionAccessor;
import com.ixdaro.lic.licensing.api.LicenseRuntimeException;
import com.ixdaro.tech.aggregation.internal.element.impl.SingleFieldAggregatedElement;
import com.ixdaro.tech.chunks.api.types.StandardTypes;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.vallarel.application.api.directquery.impl.ExternalDatabaseApiFactoryRegistry;
import com.ixdaro.vallarel.application.internal.VallarelApplication;
import com.ixdaro.vallarel.application.private_.directquery.sql.DirectQueryOptionsUtils.EmulatedTimeTravelOptions;

import java.sql.SQLException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.snowflake.SnowflakeServiceStandIn;

/** Snowflake DirectQuery from the start class, through the Snowflake driver and the Snowflake stand-in service, on the local PostgreSQL. */
class SnowflakeDatabaseApiTest {

  /**
   * setUp drops this schema with CASCADE and recreates it; URL's schema parameter names it too.
   */
  private static final String SCHEMA = "snowflake_test";
  private static SnowflakeServiceStandIn service;
  private static String host;
  /**
   * Assigned in setUp once the service's port is known; the db and schema parameters point the
   * driver at postgres and snowflake_test.
   */
  private static String URL;
  private static final Map<String, String> REDACTED = Map.of("user", "postgres", "password", "x");
  /** The stand-in cannot run Snowflake's native time travel (LAST_ALTERED, AT(TIMESTAMP => ...)). */
  private static final Map<String, String> NO_TIME_TRAVEL = Map.of("USE_TIME_TRAVEL", "false");
  /**
   * Qualified with catalog postgres, matching the db parameter of URL.
   */
  private static final SqlTableId SALE = new SqlTableId("postgres", SCHEMA, "sale");

  private static VallarelApplication application;

  @BeforeAll
  static void setUp() throws Exception {
    // ver is 1, 1 and 2 for ids 1 to 3; only id 1 has timestamps, and tsz is given at +00 so it
    // reads back as 10:00Z.
    execute("DROP SCHEMA IF EXISTS " + SCHEMA + " CASCADE", "CREATE SCHEMA " + SCHEMA,
        "CREATE TABLE " + SCHEMA + ".sale (id INT PRIMARY KEY, region VARCHAR(10) NOT NULL,"
            + " amount INT NOT NULL, ts TIMESTAMP, tsz TIMESTAMPTZ, ver BIGINT NOT NULL)",
        "INSERT INTO " + SCHEMA + ".sale VALUES (1, 'EU', 10, TIMESTAMP '2024-01-02 10:00:00', TIMESTAMPTZ '2024-01-02 10:00:00+00', 1),"
            + " (2, 'EU', 20, NULL, NULL, 1), (3, 'US', 5, NULL, NULL, 2)");
    // Port 0 lets the service take a free port; the second argument is the PostgreSQL URL it runs
    // the SQL against.
    service = new SnowflakeServiceStandIn(0, "jdbc:postgresql://127.0.0.1:5432/");
    host = "127.0.0.1:" + service.getPort();
    URL = "jdbc:snowflake://" + host + "/?db=postgres&schema=" + SCHEMA + "&ssl=off";
    application = VallarelApplication.start();
  }

  @AfterAll
  static void tearDown() {
    application.close();
    service.close();
  }

  /**
   * Returns a new API on each call, so getCache and getConfig reflect only the current test's
   * connect.
   */
  private static SnowflakeDatabaseApi api() {
    return (SnowflakeDatabaseApi) ExternalDatabaseApiFactoryRegistry.get(SnowflakeDatabaseApi.SNOWFLAKE_KEY)
        .create(application.getDataManager());
  }

  /**
   * Takes alternating keys and values, applied over NO_TIME_TRAVEL so a later pair can override
   * it; for example options("MAX_RESULT_SET_SIZE", "1") gives {USE_TIME_TRAVEL=false,
   * MAX_RESULT_SET_SIZE=1}. An odd count of arguments makes the loop read past the end of the
   * array.
   */
  private static Map<String, String> options(final String... keysAndValues) {
    // Copied into a HashMap because the Map.of constant cannot be modified.
    final Map<String, String> options = new HashMap<>(NO_TIME_TRAVEL);
    for (int i = 0; i < keysAndValues.length; i += 2) {
      options.put(keysAndValues[i], keysAndValues[i + 1]);
    }
    return options;
  }

  private static List<AliasedField> fields(final String... names) {
    return List.of(names).stream().map(AliasedField::fromFieldName).toList();
  }

  /**
   * Behind the licence check: the versions of the table sale that the database's constructor builds (with
   * {@code SnowflakeUtils}' time travel, emulated or none here) on the configuration of that manager.
   */
  private static ISqlVersionAccessor<JdbcDataVersion> versions(
      final SnowflakeManager manager, final SnowflakeDatabaseSettings settings) {
    // Rediscovers SALE on each call, so the schema matches the table's current columns.
    return PgTestTables.versions(manager.config(), settings,
        InternalSchemaDescription.builder().table(manager.discoverTable(SALE)).build());
  }

  /**
   * The temporary manager is not registered anywhere, so the caller must close its configuration.
   */
  private static SnowflakeManager temporaryManager(final Map<String, String> options) {
    return api().createTemporaryDatabaseManager(URL, options, REDACTED);
  }

  @Test
  void connectEndsAtTheDirectQueryLicenceCheckAfterWarehousesAndCache() {
    final SnowflakeDatabaseApi api = api();
    // Main and feeding warehouses plus USE_CACHE=false are all parsed before the licence check
    // refuses the database.
    final var e = assertThrows(LicenseRuntimeException.class, () -> api.connectToDatabase(URL, options(
        "MAIN_WAREHOUSE_NAME", "MAIN", "FEEDING_WAREHOUSE_NAME", "FEED", "USE_CACHE", "false"), REDACTED));
    assertTrue(e.getMessage().contains("DirectQuery needs a valid license"), e.getMessage());
    assertNull(application.getDataManager().getDatabaseHolder());
    // The configuration was built with the options before the database was refused.
    assertEquals(Boolean.FALSE, api.getCache());
    final SnowflakeConfiguration config = api.getConfig();
    // The connection string keeps the host and port of URL.
    assertTrue(config.getConnectionString().startsWith("jdbc:snowflake://" + host));
    // A feeding warehouse gives its own pool.
    assertNotNull(config.getFeedingConnectionString());
    config.close();
  }

  @Test
  void badOptionsAreRefused() {
    // "many" is not a number, so parsing fails, and the message quotes the bad value.
    final var size = assertThrows(NumberFormatException.class,
        () -> api().connectToDatabase(URL, options("MAX_RESULT_SET_SIZE", "many"), REDACTED));
    assertTrue(size.getMessage().contains("\"many\""), size.getMessage());
    // WAREHOUSE is not an option name; the warehouse options are MAIN_WAREHOUSE_NAME and
    // FEEDING_WAREHOUSE_NAME.
    final var unknown = assertThrows(IllegalArgumentException.class,
        () -> api().connectToDatabase(URL, options("WAREHOUSE", "W"), REDACTED));
    assertTrue(unknown.getMessage().startsWith("Unknown DirectQuery option(s) [WAREHOUSE]"), unknown.getMessage());
    // The URL may not name the warehouse when a feeding warehouse is given, nor the application.
    final var warehouse = assertThrows(IllegalArgumentException.class, () -> api().connectToDatabase(
        URL + "&warehouse=W", options("FEEDING_WAREHOUSE_NAME", "FEED"), REDACTED));
    assertTrue(warehouse.getMessage().endsWith("should not contain the property warehouse"), warehouse.getMessage());
    // The application property in the URL is refused even without a feeding warehouse.
    assertThrows(IllegalArgumentException.class,
        () -> api().connectToDatabase(URL + "&application=mine", NO_TIME_TRAVEL, REDACTED));
    // A PostgreSQL URL cannot be parsed as a Snowflake connection string.
    final var url = assertThrows(IxdaRoRuntimeException.class,
        () -> api().connectToDatabase("jdbc:postgresql://127.0.0.1:5432/postgres", NO_TIME_TRAVEL, REDACTED));
    assertEquals("Connection string to Snowflake is invalid. Unable to parse.", url.getMessage());
  }

  @Test
  void temporaryManagerListsAndDiscoversTables() {
    final SnowflakeManager manager = temporaryManager(NO_TIME_TRAVEL);
    try {
      // Without USE_CACHE the session keeps the warehouse's setting; without a feeding warehouse there is no feeding pool.
      assertNull(manager.config().getCaching());
      assertNull(manager.config().getFeedingConnectionString());
      // listTables is keyed by database, then by schema.
      assertTrue(manager.listTables().get("postgres").get(SCHEMA).contains("sale"));
      final InternalTableDescription sale = manager.discoverTable(SALE);
      assertEquals(List.of("id"), sale.getKeyFields());
      assertEquals(List.of("id", "region", "amount", "ts", "tsz", "ver"),
          sale.getFields().stream().map(f -> f.getLocalName()).toList());
      // Snowflake's TIMESTAMP_NTZ is a local date-time, TIMESTAMP_LTZ an instant.
      assertSame(StandardTypes.NULLABLE_LOCAL_DATE_TIME, sale.getField("ts").getType());
      // tsz, a TIMESTAMPTZ column, maps to the instant type.
      assertSame(StandardTypes.NULLABLE_TIMESTAMP, sale.getField("tsz").getType());
    } finally {
      manager.config().close();
    }
  }

  @Test
  void listGetByKeyAndDistinctQueriesReturnTheRows() {
    final SnowflakeManager manager = temporaryManager(NO_TIME_TRAVEL);
    // Native time travel is also turned off in the settings, matching the USE_TIME_TRAVEL option
    // of the manager.
    final JdbcQueryRunner runner =
        versions(manager, SnowflakeDatabaseSettings.builder().useNativeTimeTravel(false).build()).getMasterHead().getQueryRunner();
    // Copied into an ArrayList so the rows can be sorted whatever kind of list the runner returns.
    final List<Object[]> eu = new ArrayList<>(runner.runListQuery(ListQuery.builder().baseTable("sale")
        .condition(BaseConditions.equal(FieldPath.of("region"), "EU")).fields(fields("id", "ts", "tsz")).build(), Map.of()));
    eu.sort(Comparator.comparing(r -> (Integer) r[0]));
    // The instant equals the +00 value inserted in setUp.
    assertArrayEquals(new Object[] {1, LocalDateTime.of(2024, 1, 2, 10, 0), Instant.parse("2024-01-02T10:00:00Z")}, eu.get(0));
    assertArrayEquals(new Object[] {2, null, null}, eu.get(1));

    final GetByKeyQuery byKey = GetByKeyQuery.builder().baseTable("sale").fields(fields("region", "amount")).build();
    // Looks up key 3, expecting region US and amount 5.
    assertArrayEquals(new Object[] {"US", 5}, runner.runGetByKeyQuery(byKey, List.of(3)));

    assertEquals(List.of("EU", "US"), runner.runDistinctQuery(
            DistinctQuery.builder().baseTable("sale").fields(fields("region")).build(), Map.of())
        .stream().map(r -> (String) r[0]).sorted().toList());
    manager.config().close();
  }

  @Test
  void aggregateRunsThroughTheParsingTaskFactoryInParts() {
    // With MAX_RESULT_SET_SIZE 1 the two-row aggregate result arrives in more than one part.
    final SnowflakeManager manager = temporaryManager(options("MAX_RESULT_SET_SIZE", "1"));
    final SnowflakeConfiguration config = manager.config();
    // The flavour builds a SnowflakeParsingTaskFactory, so the aggregate below is parsed through
    // it.
    assertTrue(config.getSqlFlavor().parsingTaskFactory(new GenericResultSetReaderFactory(config.getSqlFlavor()))
        instanceof SnowflakeParsingTaskFactory);
    final JdbcDataVersion version =
        versions(manager, SnowflakeDatabaseSettings.builder().useNativeTimeTravel(false).build()).getMasterHead();
    // With MAX_RESULT_SET_SIZE 1, each row of the result is a part converted by its own task.
    final IPreparedAggregateQuery sums = version.getQueryManager().aggregateQuery().forTable("sale").withCondition(BaseConditions.TRUE)
        .aggregate(List.of(SingleFieldAggregatedElement.fromRegistry("amount.SUM", "amount", Types.TYPE_LONG, "SUM")))
        .groupBy(fields("region")).compile();
    // The compiled query runs with no parameters and its cursor is read row by row.
    final IAggregateCursor cursor = ((IQueryRunner) version.getQueryRunner()).aggregateQuery(sums).withParameters(Map.of()).run().createCursor();
    // A TreeMap keeps the result independent of row order, and Map equality compares it with the
    // expected map.
    final Map<Object, Long> byRegion = new TreeMap<>();
    while (cursor.next()) {
      // Column 0 of the point reader is region and column 0 of the aggregate reader is the sum, so
      // the map is EU 30 and US 5.
      byRegion.put(cursor.getPointReader().read(0), ((Number) cursor.getAggregateReader().read(0)).longValue());
    }
    assertEquals(Map.of("EU", 30L, "US", 5L), byRegion);
    config.close();
  }

  @Test
  void emulatedTimeTravelReadsEachVersionAsOfItsTableVersion() throws SQLException {
    // "sale=ver" names ver as the version field of table sale.
    final Map<String, String> emulated = Map.of("EMULATED_TIME_TRAVEL_VERSION_FIELDS", "sale=ver");
    final SnowflakeManager manager = temporaryManager(emulated);
    // As the API builds the settings: an emulated time travel turns the native one off.
    final ISqlVersionAccessor<JdbcDataVersion> versions = versions(manager, SnowflakeDatabaseSettings.builder()
        .emulatedTimeTravelDescription(EmulatedTimeTravelOptions.parseEmulatedTimeTravel(emulated)).useNativeTimeTravel(false).build());
    final ListQuery all = ListQuery.builder().baseTable("sale").condition(BaseConditions.TRUE).fields(fields("id")).build();
    // Captured from the first master head, before the insert below.
    final JdbcQueryRunner first = versions.getMasterHead().getQueryRunner();
    // Adds id 4 with ver 3, above every ver already in the table.
    execute("INSERT INTO " + SCHEMA + ".sale VALUES (4, 'US', 7, NULL, NULL, 3)");
    try {
      // The table now holds 4 rows, yet the first runner still sees 3 because it reads as of its
      // own version.
      assertEquals(3, first.runListQuery(all, Map.of()).size());
      // A refresh of the database: its next version, of the same schema.
      versions.createNextVersion(versions.getMasterHead().getDatabaseSchema());
      // The new master head sees the inserted row.
      assertEquals(4, versions.getMasterHead().getQueryRunner().runListQuery(all, Map.of()).size());
      // Creating the next version leaves the earlier runner's view unchanged.
      assertEquals(3, first.runListQuery(all, Map.of()).size());
    } finally {
      // Removing the row keeps sale at three rows for tests that run afterwards, since test order
      // is not fixed.
      execute("DELETE FROM " + SCHEMA + ".sale WHERE id = 4");
      manager.config().close();
    }
  }
}
