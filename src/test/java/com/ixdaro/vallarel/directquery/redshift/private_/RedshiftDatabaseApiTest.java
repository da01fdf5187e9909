/*
 * Tests the Redshift DirectQuery API against the local PostgreSQL, reached through a
 * RedshiftWireProxy so the Redshift JDBC driver handles the jdbc:redshift URL. setUp recreates the
 * redshift_test schema with a sale table and a curve table whose tenor_0..tenor_3 columns suit the
 * auto-vectorizer. It then starts the proxy and one application that all tests share, and tearDown
 * closes them in the reverse order. Each test takes a fresh API from the registry, and each test
 * closes the configuration of every manager it creates. The query tests build versions over a
 * manager's configuration directly, because connectToDatabase stops at the licence check.
 */
package com.ixdaro.vallarel.directquery.redshift.private_;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixdaro.database.api.conditions.BaseConditions;
import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.query.DistinctQuery;
import com.ixdaro.database.api.query.GetByKeyQuery;
import com.ixdaro.database.api.query.ListQuery;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.redshift.api.RedshiftDatabaseSettings;
import com.ixdaro.database.redshift.internal.config.RedshiftConfiguration;
import com.ixdaro.database.sql.api.schema.SqlTableId;
import com.ixdaro.database.sql.internal.jdbc.PgTestTables;
import com.ixdaro.database.sql.internal.jdbc.query.JdbcQueryRunner;
import com.ixdaro.database.sql.internal.query.SqlAggregationSpec;
import com.ixdaro.database.sql.internal.schema.descriptions.InternalSchemaDescription;
import com.ixdaro.database.sql.internal.schema.descriptions.InternalTableDescription;
import com.ixdaro.lic.licensing.api.LicenseRuntimeException;
import com.ixdaro.tech.chunks.api.types.StandardTypes;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.vallarel.application.api.directquery.impl.ExternalDatabaseApiFactoryRegistry;
import com.ixdaro.vallarel.application.internal.VallarelApplication;

import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.redshift.RedshiftWireProxy;

/** Redshift DirectQuery from the start class, on a local PostgreSQL behind the Redshift stand-in. */
class RedshiftDatabaseApiTest {

  /**
   * setUp drops this schema with CASCADE and recreates it, so each run starts from the same rows
   * whatever an earlier run left.
   */
  private static final String SCHEMA = "redshift_test";
  private static final Map<String, String> REDACTED = Map.of("user", "postgres", "password", "x");
  /**
   * Turns the auto-vectorizer on with "_" as the delimiter and a threshold of 3; curve's four
   * columns tenor_0..tenor_3 then become the single field tenor, as
   * temporaryManagerListsAndDiscoversTables checks.
   */
  private static final Map<String, String> VECTORIZED = Map.of("CONNECTION_POOL_SIZE", "2",
      "USE_AUTO_VECTORIZER", "true", "AUTO_VECTORIZER_DELIMITER", "_", "MIN_THRESHOLD_FOR_AUTO_VECTORIZER", "3");

  /**
   * Set once in setUp and shared by every test; url depends on the port the proxy ends up on.
   */
  private static RedshiftWireProxy proxy;
  private static VallarelApplication application;
  private static String url;

  @BeforeAll
  static void setUp() throws Exception {
    // Sale data gives EU a total of 10 + 20 = 30 and US a total of 5, and only id 1 has a
    // timestamp, so null reads are covered too.
    PgTestTables.execute("DROP SCHEMA IF EXISTS " + SCHEMA + " CASCADE", "CREATE SCHEMA " + SCHEMA,
        "CREATE TABLE " + SCHEMA + ".sale (id INT PRIMARY KEY, region VARCHAR(10) NOT NULL,"
            + " amount INT NOT NULL, ts TIMESTAMP)",
        "INSERT INTO " + SCHEMA + ".sale VALUES (1, 'EU', 10, TIMESTAMP '2024-01-02 10:00:00'),"
            + " (2, 'EU', 20, NULL), (3, 'US', 5, NULL)",
        "CREATE TABLE " + SCHEMA + ".curve (id INT PRIMARY KEY, name VARCHAR(3) NOT NULL,"
            + " tenor_0 FLOAT8, tenor_1 FLOAT8, tenor_2 FLOAT8, tenor_3 FLOAT8)",
        "INSERT INTO " + SCHEMA + ".curve VALUES (1, 'EUR', 0.25, 0.5, 0.75, 1.0), (2, 'USD', 1, 2, 3, 4)");
    proxy = new RedshiftWireProxy(0, "127.0.0.1", 5432);
    url = "jdbc:redshift://127.0.0.1:" + proxy.getPort() + "/postgres?ssl=false";
    application = VallarelApplication.start();
  }

  @AfterAll
  static void tearDown() throws Exception {
    // The application is closed before the proxy it connects through.
    application.close();
    proxy.close();
  }

  /**
   * Returns a new API on each call, so state such as getManager or getCache left by one test
   * cannot leak into another.
   */
  private static RedshiftDatabaseApi api() {
    return (RedshiftDatabaseApi) ExternalDatabaseApiFactoryRegistry.get(RedshiftDatabaseApi.REDSHIFT_KEY)
        .create(application.getDataManager());
  }

  private static List<AliasedField> fields(final String... names) {
    return List.of(names).stream().map(AliasedField::fromFieldName).toList();
  }

  @Test
  void connectEndsAtTheDirectQueryLicenceCheckAfterPoolSizeAndCache() {
    final RedshiftDatabaseApi api = api();
    // The pool size and USE_CACHE are parsed before the licence check, which is why the assertions
    // can read them back after the failure.
    final var e = assertThrows(LicenseRuntimeException.class,
        () -> api.connectToDatabase(url, Map.of("CONNECTION_POOL_SIZE", "3", "USE_CACHE", "false"), REDACTED));
    assertTrue(e.getMessage().contains("DirectQuery needs a valid license"), e.getMessage());
    assertNull(application.getDataManager().getDatabaseHolder());
    // The configuration was built with the options before the database was refused.
    final RedshiftConfiguration config = api.getManager().config();
    assertEquals(3, config.getMaximumConcurrentConnections());
    // getCache holds the parsed Boolean, FALSE here from the string "false".
    assertEquals(Boolean.FALSE, api.getCache());
    config.close();
  }

  @Test
  void unknownRedactedPropertyAndApplicationNameInUrlAreRefused() {
    // "colour" is not a known redacted property, so the connect fails with a message naming that
    // key.
    final var unknown = assertThrows(IxdaRoRuntimeException.class,
        () -> api().connectToDatabase(url, Map.of(), Map.of("user", "postgres", "colour", "red")));
    assertEquals("Unknown Redshift redacted property: colour", unknown.getMessage());
    // A URL carrying ApplicationName is refused with IllegalArgumentException.
    final var appName = assertThrows(IllegalArgumentException.class,
        () -> api().connectToDatabase(url + "&ApplicationName=mine", Map.of(), REDACTED));
    assertTrue(appName.getMessage().contains("should not contain the property"), appName.getMessage());
  }

  @Test
  void temporaryManagerListsAndDiscoversTables() {
    // VECTORIZED is needed here so that discovering curve yields the vector field.
    final RedshiftManager manager = api().createTemporaryDatabaseManager(url, VECTORIZED, REDACTED);
    try {
      assertTrue(manager.listTables().get("postgres").get(SCHEMA).contains("sale"));
      final InternalTableDescription sale = manager.discoverTable(new SqlTableId(null, SCHEMA, "sale"));
      // The key fields come from the table's primary key, id.
      assertEquals(List.of("id"), sale.getKeyFields());
      assertEquals(List.of("id", "region", "amount", "ts"),
          sale.getFields().stream().map(f -> f.getLocalName()).toList());
      // Redshift reads a timestamp without zone as a local date-time.
      assertSame(StandardTypes.NULLABLE_LOCAL_DATE_TIME, sale.getField("ts").getType());
      // With the auto-vectorizer options, columns tenor_0..3 are one vector field.
      final InternalTableDescription curve = manager.discoverTable(new SqlTableId(null, SCHEMA, "curve"));
      // tenor replaces the four element columns and follows id and name in the field order.
      assertEquals(List.of("id", "name", "tenor"), curve.getFields().stream().map(f -> f.getLocalName()).toList());
      assertSame(StandardTypes.DOUBLE_ARRAY, curve.getField("tenor").getType());
    } finally {
      manager.config().close();
    }
  }

  /** Behind the licence check: the versions that the database's constructor builds on the configuration. */
  @Test
  void queriesReturnTheRowsAndSums() {
    // Only the pool size is set, with no vectorizer, because sale has no element columns.
    final RedshiftManager manager = api().createTemporaryDatabaseManager(url, Map.of("CONNECTION_POOL_SIZE", "2"), REDACTED);
    final JdbcQueryRunner runner = PgTestTables.versions(manager.config(), RedshiftDatabaseSettings.defaults(),
        InternalSchemaDescription.builder().table(manager.discoverTable(new SqlTableId(null, SCHEMA, "sale"))).build())
        .getMasterHead().getQueryRunner();

    // The EU rows are ids 1 and 2; id 2's NULL timestamp must come back as null.
    final List<Object[]> eu = runner.runListQuery(ListQuery.builder().baseTable("sale")
        .condition(BaseConditions.equal(FieldPath.of("region"), "EU")).fields(fields("id", "ts")).build(), Map.of());
    eu.sort(Comparator.comparing(r -> (Integer) r[0]));
    assertArrayEquals(new Object[] {1, LocalDateTime.of(2024, 1, 2, 10, 0)}, eu.get(0));
    assertArrayEquals(new Object[] {2, null}, eu.get(1));

    final GetByKeyQuery byKey = GetByKeyQuery.builder().baseTable("sale").fields(fields("region", "amount")).build();
    // Looks up key 3; the values come back in the requested field order, region then amount.
    assertArrayEquals(new Object[] {"US", 5}, runner.runGetByKeyQuery(byKey, List.of(3)));

    // DISTINCT gives no order, so the regions are sorted before the comparison.
    assertEquals(List.of("EU", "US"), runner.runDistinctQuery(
            DistinctQuery.builder().baseTable("sale").fields(fields("region")).build(), Map.of())
        .stream().map(r -> (String) r[0]).sorted().toList());

    // After sorting by region, index 0 is EU (10 + 20 = 30) and index 1 is US (5).
    final List<Object[]> sums = runner.runAggregateQuery("sale", BaseConditions.TRUE, Map.of(), fields("region"),
        List.of(new SqlAggregationSpec("amount.SUM", "SUM", List.of(FieldPath.of("amount")))));
    sums.sort(Comparator.comparing(r -> (String) r[0]));
    assertEquals(30L, ((Number) sums.get(0)[1]).longValue());
    assertEquals(5L, ((Number) sums.get(1)[1]).longValue());
    manager.config().close();
  }

  /** A vector field of the auto-vectorizer is read from its element columns, in index order. */
  @Test
  void listAndGetByKeyReadTheVectorFieldFromItsElementColumns() {
    // The vectorizer options must match those used for discovery, otherwise the schema has no
    // tenor field.
    final RedshiftManager manager = api().createTemporaryDatabaseManager(url, VECTORIZED, REDACTED);
    final JdbcQueryRunner runner = PgTestTables.versions(manager.config(), RedshiftDatabaseSettings.defaults(),
        InternalSchemaDescription.builder().table(manager.discoverTable(new SqlTableId(null, SCHEMA, "curve"))).build())
        .getMasterHead().getQueryRunner();
    final List<Object[]> rows = runner.runListQuery(
        ListQuery.builder().baseTable("curve").fields(fields("id", "name", "tenor")).build(), Map.of());
    rows.sort(Comparator.comparing(r -> (Integer) r[0]));
    // deepToString prints the nested double array; USD's integer literals come back as 1.0..4.0
    // because the columns are FLOAT8.
    assertEquals("[1, EUR, [0.25, 0.5, 0.75, 1.0]]", Arrays.deepToString(rows.get(0)));
    assertEquals("[2, USD, [1.0, 2.0, 3.0, 4.0]]", Arrays.deepToString(rows.get(1)));
    final GetByKeyQuery byKey = GetByKeyQuery.builder().baseTable("curve").fields(fields("tenor", "name")).build();
    // For key 2 the row follows the query's field order, tenor before name.
    assertEquals("[[1.0, 2.0, 3.0, 4.0], USD]", Arrays.deepToString(runner.runGetByKeyQuery(byKey, List.of(2))));
    manager.config().close();
  }
}
