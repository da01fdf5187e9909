package com.ixdaro.vallarel.directquery.databricks.private_;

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
import com.ixdaro.database.databricks.api.DatabricksDatabaseSettings;
import com.ixdaro.database.databricks.api.DatabricksDatabaseSettings.TimeTravelPolicy;
import com.ixdaro.database.databricks.internal.config.DatabricksConfiguration;
import com.ixdaro.database.internal.setting.CreationContext;
import com.ixdaro.database.sql.api.schema.SqlTableId;
import com.ixdaro.database.sql.internal.jdbc.JdbcDataVersion;
import com.ixdaro.database.sql.internal.jdbc.PgTestTables;
import com.ixdaro.database.sql.internal.jdbc.connection.IJdbcConnectionHolder;
import com.ixdaro.database.sql.internal.jdbc.query.JdbcQueryRunner;
import com.ixdaro.database.sql.internal.query.SqlAggregationSpec;
import com.ixdaro.database.sql.internal.query.timetravel.EmulatedTimeTravelInformation;
import com.ixdaro.database.sql.internal.schema.descriptions.InternalSchemaDescription;
import com.ixdaro.database.sql.internal.schema.descriptions.InternalTableDescription;
import com.ixdaro.lic.licensing.api.LicenseRuntimeException;
import com.ixdaro.tech.chunks.api.types.StandardTypes;
import com.ixdaro.vallarel.application.api.directquery.impl.ExternalDatabaseApiFactoryRegistry;
import com.ixdaro.vallarel.application.internal.VallarelApplication;
import com.ixdaro.vallarel.application.private_.directquery.sql.DirectQueryOptionsUtils.EmulatedTimeTravelOptions;
import com.ixdaro.vallarel.directquery.databricks.internal.DatabricksPlugin;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.databricks.DatabricksServiceStandIn;

/**
 * Databricks DirectQuery from the start class, on the local MariaDB (127.0.0.1:3306, user dq/dq,
 * database s1) behind the Databricks stand-in service of stubs/standin/databricks, which the real driver
 * reaches over plain HTTP.
 */
class DatabricksDatabaseApiTest {

  private static final int PORT = 10001;
  private static final String URL = "jdbc:databricks://127.0.0.1:" + PORT + "/default;"
      + "httpPath=/sql/1.0/warehouses/x;AuthMech=3;UID=token;port=" + PORT + ";ssl=0;ConnCatalog=main;ConnSchema=";
  private static final Map<String, String> REDACTED = Map.of("PWD", "dq");
  /** The stand-in cannot run Databricks' native time travel (DESCRIBE HISTORY, VERSION AS OF). */
  private static final Map<String, String> NO_TIME_TRAVEL = Map.of("TIME_TRAVEL", "DISABLED");
  private static final SqlTableId SALE = new SqlTableId("main", "s1", "sale");

  private static VallarelApplication application;
  private static DatabricksServiceStandIn service;

  @BeforeAll
  static void setUp() throws Exception {
    try (var c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/s1", "dq", "dq");
        Statement s = c.createStatement()) {
      s.execute("CREATE DATABASE IF NOT EXISTS s2");
      s.execute("DROP TABLE IF EXISTS sale");
      s.execute("CREATE TABLE sale (id INT PRIMARY KEY, region VARCHAR(10) NOT NULL, amount INT NOT NULL, ver BIGINT NOT NULL)");
      s.execute("INSERT INTO sale VALUES (1, 'EU', 10, 1), (2, 'EU', 20, 1), (3, 'US', 5, 2)");
    }
    service = new DatabricksServiceStandIn(PORT, "jdbc:mariadb://127.0.0.1:3306/?user=dq&password=dq");
    application = VallarelApplication.start();
  }

  @AfterAll
  static void tearDown() {
    application.close();
    service.close();
  }

  private static DatabricksDatabaseApi api() {
    return (DatabricksDatabaseApi) ExternalDatabaseApiFactoryRegistry.get(DatabricksDatabaseApi.DATABRICKS_KEY)
        .create(application.getDataManager());
  }

  private static DatabricksManager temporaryManager(final Map<String, String> options) {
    return api().createTemporaryDatabaseManager(URL + "s1", options, REDACTED);
  }

  private static List<AliasedField> fields(final String... names) {
    return List.of(names).stream().map(AliasedField::fromFieldName).toList();
  }

  private static String database(final Connection connection) throws SQLException {
    try (connection; Statement s = connection.createStatement(); ResultSet r = s.executeQuery("SELECT DATABASE()")) {
      r.next();
      return r.getString(1);
    }
  }

  @Test
  void connectEndsAtTheDirectQueryLicenceCheckAfterAFeedingConnectionString() throws SQLException {
    final DatabricksDatabaseApi api = api();
    final var e = assertThrows(LicenseRuntimeException.class, () -> api.connectToDatabase(
        URL + "s1", Map.of("TIME_TRAVEL", "DISABLED", "FEEDING_CONNECTION_STRING", URL + "s2"), REDACTED));
    assertTrue(e.getMessage().contains("DirectQuery needs a valid license"), e.getMessage());
    assertNull(application.getDataManager().getDatabaseHolder());
    // The configuration was built with its two connection strings before the database was refused.
    final DatabricksConfiguration config = api.getManager().config();
    assertEquals(URL + "s2", config.getFeedingConnectionString());
    assertEquals("s1", database(config.openConnection()));
    assertEquals("s2", database(config.openFeedingConnection()));
    config.close();
  }

  @Test
  void invalidTimeTravelIsRefusedBeforeAnyManagerIsBuilt() {
    final DatabricksDatabaseApi api = api();
    assertThrows(IllegalArgumentException.class,
        () -> api.connectToDatabase(URL + "s1", Map.of("TIME_TRAVEL", "strict"), REDACTED));
    assertNull(api.getManager());
  }

  @Test
  void listsAndDiscoversTables() {
    final DatabricksManager manager = temporaryManager(NO_TIME_TRAVEL);
    try {
      // MariaDB has no catalogs: its driver reports them as "def".
      assertTrue(manager.listTables().get("def").get("s1").contains("sale"));
      final InternalTableDescription sale = manager.discoverTable(SALE);
      assertEquals(List.of("id"), sale.getKeyFields());
      assertEquals(List.of("id", "region", "amount", "ver"), sale.getFields().stream().map(f -> f.getLocalName()).toList());
      assertSame(StandardTypes.INTEGER, sale.getField("amount").getType());
    } finally {
      manager.config().close();
    }
  }

  /**
   * Behind the licence check: the current version of the table sale, built as the holder builds the database
   * (the plugin's version accessor factory) on the configuration of that manager.
   */
  private static JdbcDataVersion versionWithSale(final DatabricksManager manager, final DatabricksDatabaseSettings settings) {
    return PgTestTables.versions(manager.config(), settings, InternalSchemaDescription.builder().table(manager.discoverTable(SALE))
        .build(), DatabricksPlugin.getVersionAccessorFactory(CreationContext.builder().build(), manager.config(), settings)).getMasterHead();
  }

  @Test
  void queriesReturnTheRowsAndSums() {
    final DatabricksManager manager = temporaryManager(NO_TIME_TRAVEL);
    final JdbcQueryRunner runner = versionWithSale(manager,
        DatabricksDatabaseSettings.builder().timeTravelPolicy(TimeTravelPolicy.DISABLED).build()).getQueryRunner();

    final List<Object[]> eu = runner.runListQuery(ListQuery.builder().baseTable("sale")
        .condition(BaseConditions.equal(FieldPath.of("region"), "EU")).fields(fields("id", "amount")).build(), Map.of());
    eu.sort(Comparator.comparing(r -> (Integer) r[0]));
    assertArrayEquals(new Object[] {1, 10}, eu.get(0));
    assertArrayEquals(new Object[] {2, 20}, eu.get(1));

    final GetByKeyQuery byKey = GetByKeyQuery.builder().baseTable("sale").fields(fields("region", "amount")).build();
    assertArrayEquals(new Object[] {"US", 5}, runner.runGetByKeyQuery(byKey, List.of(3)));

    assertEquals(List.of("EU", "US"), runner.runDistinctQuery(
            DistinctQuery.builder().baseTable("sale").fields(fields("region")).build(), Map.of())
        .stream().map(r -> (String) r[0]).sorted().toList());

    final List<Object[]> sums = runner.runAggregateQuery("sale", BaseConditions.TRUE, Map.of(), fields("region"),
        List.of(new SqlAggregationSpec("amount.SUM", "SUM", List.of(FieldPath.of("amount")))));
    sums.sort(Comparator.comparing(r -> (String) r[0]));
    assertEquals(30L, ((Number) sums.get(0)[1]).longValue());
    assertEquals(5L, ((Number) sums.get(1)[1]).longValue());
    manager.config().close();
  }

  @Test
  void laxTimeTravelOnViewsOnlyQueriesTheViews() throws SQLException {
    try (var c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/s1", "dq", "dq");
        Statement s = c.createStatement()) {
      s.execute("CREATE OR REPLACE VIEW sale_eu AS SELECT id, amount FROM sale WHERE region = 'EU'");
    }
    final DatabricksManager manager = temporaryManager(NO_TIME_TRAVEL);
    final DatabricksDatabaseSettings lax = DatabricksDatabaseSettings.builder().timeTravelPolicy(TimeTravelPolicy.LAX).build();
    // LAX leaves the views out of time travel: with only views, no table is left to ask its version.
    final JdbcQueryRunner runner = PgTestTables.versions(manager.config(), lax,
        InternalSchemaDescription.builder().table(manager.discoverTable(new SqlTableId("main", "s1", "sale_eu"))).build(),
        DatabricksPlugin.getVersionAccessorFactory(CreationContext.builder().build(), manager.config(), lax))
        .getMasterHead().getQueryRunner();
    final List<Object[]> eu = runner.runListQuery(ListQuery.builder().baseTable("sale_eu")
        .condition(BaseConditions.TRUE).fields(fields("id", "amount")).build(), Map.of());
    eu.sort(Comparator.comparing(r -> (Integer) r[0]));
    assertArrayEquals(new Object[] {1, 10}, eu.get(0));
    assertArrayEquals(new Object[] {2, 20}, eu.get(1));
    manager.config().close();
  }

  @Test
  void emulatedTimeTravelReadsTheVersionsFromTheVersionColumn() {
    // The settings as the API builds them with no TIME_TRAVEL option (an emulated time travel gives the
    // policy DISABLED): no DESCRIBE HISTORY is sent, the versions come from the version column.
    final Map<String, String> emulated = Map.of("EMULATED_TIME_TRAVEL_VERSION_FIELDS", "sale=ver");
    final DatabricksManager manager = temporaryManager(emulated);
    final var info = (EmulatedTimeTravelInformation) versionWithSale(manager, DatabricksDatabaseSettings.builder()
        .emulatedTimeTravelDescription(EmulatedTimeTravelOptions.parseEmulatedTimeTravel(emulated))
        .timeTravelPolicy(TimeTravelPolicy.DISABLED).build()).getTimeTravelInformation();
    assertEquals(List.of(2L), List.copyOf(info.getVersions().values()));
    manager.config().close();
  }

  @Test
  void updateConnectionStringAndPasswordSwitchesTheConnection() throws SQLException {
    final DatabricksManager manager = temporaryManager(NO_TIME_TRAVEL);
    final DatabricksConfiguration config = manager.config();
    manager.updateConnectionStringAndPassword(URL + "s2", "dq");
    // Evict the pool's 10 connections opened before the switch: the next one comes from the new string.
    final List<IJdbcConnectionHolder> held = new ArrayList<>();
    for (int i = 0; i < 10; i++) {
      final IJdbcConnectionHolder holder = config.getConnectionHolder();
      holder.getOrOpenConnection();
      holder.beginStatementExecution();
      held.add(holder);
    }
    held.forEach(IJdbcConnectionHolder::close);
    assertEquals("s2", database(config.openConnection()));
    config.close();
  }
}
