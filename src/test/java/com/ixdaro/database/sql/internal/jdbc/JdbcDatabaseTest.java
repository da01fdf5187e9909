/*
 * Runs list, get-by-key, aggregate and distinct queries against the four-row trade table that
 * PgTestTables recreates in the local PostgreSQL, and checks the rows that come back. setUp builds
 * one configuration and takes the master head version of the discovered trade table and its query
 * runner. Every test uses those static fields, and tearDown closes the configuration once all
 * tests are done. The registry is initialized there because the aggregate test looks up its SUM
 * and COUNT functions in it. The last test only renders SQL, for a dialect whose limit goes after
 * SELECT, and never sends it to the database.
 */
package com.ixdaro.database.sql.internal.jdbc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixdaro.database.api.conditions.BaseConditions;
import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.query.DistinctQuery;
import com.ixdaro.database.api.query.GetByKeyQuery;
import com.ixdaro.database.api.query.ListQuery;
import com.ixdaro.database.api.query.IQueryRunner;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.api.settings.DiscovererSettings;
import com.ixdaro.database.internal.condition.DynamicCondition;
import com.ixdaro.database.internal.condition.ImplementationCode;
import com.ixdaro.database.internal.query.IAggregateCursor;
import com.ixdaro.database.internal.query.IAggregateQueryResult;
import com.ixdaro.database.internal.query.IPreparedAggregateQuery;
import com.ixdaro.database.jdbc.api.GenericJdbcDatabaseSettings;
import com.ixdaro.database.sql.api.ICustomJdbcTypeMatcher;
import com.ixdaro.database.sql.api.query.SqlDialectValues;
import com.ixdaro.database.sql.api.schema.SqlTableId;
import com.ixdaro.database.sql.internal.jdbc.connection.GenericJdbcConfiguration;
import com.ixdaro.database.sql.internal.jdbc.query.GenericJdbcFlavor;
import com.ixdaro.database.sql.internal.jdbc.query.JdbcQueryComputer;
import com.ixdaro.database.sql.internal.jdbc.query.JdbcQueryRunner;
import com.ixdaro.database.sql.internal.query.ISqlDialect;
import com.ixdaro.database.sql.internal.query.SqlSelectQuery;
import com.ixdaro.database.sql.internal.schema.descriptions.InternalSchemaDescription;
import com.ixdaro.tech.aggregation.internal.element.impl.SingleFieldAggregatedElement;
import com.ixdaro.tech.aggregation.private_.contributions.AggregationRegistryContributor;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.chunks.private_.contributions.ChunksRegistryContributor;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.exceptions.service.NotFoundException;
import com.ixdaro.tech.core.api.registry.Registry;

import java.time.Duration;
import java.time.LocalDate;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class JdbcDatabaseTest {

  /**
   * Shared by every test: it is created in setUp and closed in tearDown, so no test may close it
   * itself.
   */
  private static GenericJdbcConfiguration config;
  private static JdbcQueryRunner runner;
  /**
   * The master head version. The aggregate test takes its query manager and the SQL test compiles
   * against it, so both work on the same schema as runner.
   */
  private static JdbcDataVersion version;

  @BeforeAll
  static void setUp() throws Exception {
    // The table must exist before tradeVersions asks the configuration's discoverer to describe
    // it.
    PgTestTables.createTrades();
    config = PgTestTables.configuration(new ISqlDialect() {});
    version = PgTestTables.tradeVersions(config).getMasterHead();
    runner = version.getQueryRunner();
    Registry.initialize(List.of(new AggregationRegistryContributor(), new ChunksRegistryContributor()));
  }

  @AfterAll
  static void tearDown() {
    config.close();
  }

  /**
   * Wraps plain field names as AliasedField values, keeping the given order, for the builders'
   * field lists.
   */
  private static List<AliasedField> fields(final String... names) {
    return List.of(names).stream().map(AliasedField::fromFieldName).toList();
  }

  @Test
  void listQueryWithCondition() {
    final ListQuery query = ListQuery.builder().baseTable("trade")
        .condition(BaseConditions.greaterOrEqual(FieldPath.of("qty"), 10))
        .fields(fields("id", "desk", "day")).build();
    final List<Object[]> rows = runner.runListQuery(query, Map.of());
    // Sorts by id because the query has no ORDER BY. qty >= 10 keeps only ids 1 and 2: id 3 has a
    // NULL qty and id 4 has 5.
    rows.sort(Comparator.comparing(r -> (Integer) r[0]));
    assertEquals(2, rows.size());
    assertArrayEquals(new Object[] {1, "A", LocalDate.of(2024, 1, 2)}, rows.get(0));
    assertArrayEquals(new Object[] {2, "A", LocalDate.of(2024, 1, 3)}, rows.get(1));
  }

  @Test
  void getByKeyQuery() {
    final GetByKeyQuery query =
        GetByKeyQuery.builder().baseTable("trade").fields(fields("desk", "qty", "price")).build();
    // Key 3 is the row whose qty is NULL, so the middle slot is null. Key 99 matches no row and
    // yields null rather than an empty array.
    assertArrayEquals(new Object[] {"B", null, 4.0}, runner.runGetByKeyQuery(query, List.of(3)));
    assertNull(runner.runGetByKeyQuery(query, List.of(99)));
  }

  @Test
  void aggregateQueryThroughTheEngine() {
    final IPreparedAggregateQuery query = version.getQueryManager().aggregateQuery().forTable("trade")
        .withCondition(new DynamicCondition(List.of(FieldPath.of("day")), ImplementationCode.GE, "from"))
        .aggregate(List.of(
            SingleFieldAggregatedElement.fromRegistry("qty.SUM", "qty", Types.TYPE_INT, "SUM"),
            SingleFieldAggregatedElement.fromRegistry("contributors.COUNT", "contributors", Types.TYPE_LONG, "COUNT")))
        .groupBy(fields("desk")).compile();
    // The day >= from filter drops id 3, whose day is NULL. That leaves desk A with qty 10 + 20 =
    // 30 over 2 rows and desk B with 5 over 1 row.
    final IAggregateQueryResult result = ((IQueryRunner) runner).aggregateQuery(query)
        .withParameters(Map.of("from", LocalDate.of(2024, 1, 2))).run();
    // A TreeMap keys the groups by desk, so the comparison does not depend on the order of the
    // cursor.
    final Map<Object, List<Object>> byDesk = new TreeMap<>();
    final IAggregateCursor cursor = result.createCursor();
    while (cursor.next()) {
      // The sum is widened to long through Number, since the test does not fix its boxed type; the
      // count is compared as it is read.
      byDesk.put(cursor.getPointReader().read(0), List.of(
          ((Number) cursor.getAggregateReader().read(0)).longValue(), cursor.getAggregateReader().read(1)));
    }
    assertEquals(Map.of("A", List.of(30L, 2L), "B", List.of(5L, 1L)), byDesk);
  }

  @Test
  void inWithNullAndNotAndParameter() {
    final ListQuery inWithNull = ListQuery.builder().baseTable("trade")
        .condition(BaseConditions.in(FieldPath.of("qty"), 5, null)).fields(fields("id")).build();
    // The NULL in the IN list matches the row whose qty is NULL, so id 3 comes back alongside id
    // 4, whose qty is 5.
    assertEquals(List.of(3, 4), runner.runListQuery(inWithNull, Map.of()).stream()
        .map(r -> (Integer) r[0]).sorted().toList());
    // The same IN, its values given as an array parameter.
    final ListQuery inParameter = ListQuery.builder().baseTable("trade")
        .condition(new DynamicCondition(List.of(FieldPath.of("qty")), ImplementationCode.IN, "qties"))
        .fields(fields("id")).build();
    assertEquals(List.of(3, 4), runner.runListQuery(inParameter, Map.of("qties", new Object[] {5, null})).stream()
        .map(r -> (Integer) r[0]).sorted().toList());
    final ListQuery notA = ListQuery.builder().baseTable("trade")
        .condition(BaseConditions.not(BaseConditions.equal(FieldPath.of("desk"), "A")))
        .fields(fields("id")).build();
    // NOT desk = 'A' keeps the two B rows, ids 3 and 4.
    assertEquals(2, runner.runListQuery(notA, Map.of()).size());
    final ListQuery byParameter = ListQuery.builder().baseTable("trade")
        .condition(new DynamicCondition(List.of(FieldPath.of("id")), ImplementationCode.EQ, "key"))
        .fields(fields("desk")).build();
    assertEquals("B", runner.runListQuery(byParameter, Map.of("key", 4)).getFirst()[0]);
    // The same query without its key parameter is refused rather than run.
    assertThrows(IllegalArgumentException.class, () -> runner.runListQuery(byParameter, Map.of()));
  }

  @Test
  void unknownFieldIsRefused() {
    final ListQuery query = ListQuery.builder().baseTable("trade").fields(fields("id", "nope")).build();
    final var e = assertThrows(NotFoundException.class, () -> runner.runListQuery(query, Map.of()));
    // The message names both the missing field and the table, and it is printed if the check
    // fails.
    assertTrue(e.getMessage().contains("No field nope in table trade"), e.getMessage());
  }

  @Test
  void listAndDistinctQueriesStopAtTheirTimeout() throws Exception {
    // The view waits three seconds in pg_sleep before yielding its one row, three times the
    // one-second timeout given below.
    PgTestTables.execute("CREATE OR REPLACE VIEW " + PgTestTables.SCHEMA
        + ".slow AS SELECT CAST('A' AS VARCHAR(20)) AS desk FROM pg_sleep(3)");
    try {
      // The runner is built from a schema discovered for the view alone, so both queries below can
      // name slow as their base table.
      final JdbcQueryRunner slow = PgTestTables.versions(config, GenericJdbcDatabaseSettings.defaults(),
          InternalSchemaDescription.builder().table(new JdbcDiscoverer(config, DiscovererSettings.defaults())
              .fromTableId(new SqlTableId(null, PgTestTables.SCHEMA, "slow"))).build()).getMasterHead().getQueryRunner();
      assertThrows(IxdaRoRuntimeException.class, () -> slow.listQuery(
          ListQuery.builder().baseTable("slow").fields(fields("desk")).build()).withTimeout(Duration.ofSeconds(1)).run());
      assertThrows(IxdaRoRuntimeException.class, () -> slow.distinctQuery(
          DistinctQuery.builder().baseTable("slow").fields(fields("desk")).build()).withTimeout(Duration.ofSeconds(1)).run());
    } finally {
      // Dropped in finally, so a failed assertion does not leave the view behind for later runs.
      PgTestTables.execute("DROP VIEW " + PgTestTables.SCHEMA + ".slow");
    }
  }

  @Test
  void distinctComesBeforeALimitPlacedAfterSelect() {
    // A dialect that writes its limit as TOP right after SELECT and keeps the interface's defaults
    // for everything else.
    final ISqlDialect top = new ISqlDialect() {
      @Override
      public String limitKeyword() {
        return "TOP";
      }

      @Override
      public SqlDialectValues.ResultLimitPosition resultLimitPosition() {
        return SqlDialectValues.ResultLimitPosition.AFTER_SELECT;
      }
    };
    final String sql = JdbcQueryComputer.createComputer(
            new GenericJdbcFlavor(Map.of(), Map.of(), top, ICustomJdbcTypeMatcher.DEFAULT), version,
            SqlSelectQuery.builder().baseTable("trade").selectedFields(fields("desk")).distinct(true).limit(2).build())
        .compute().getQuery().getSql();
    // Checks only the head of the SQL, where DISTINCT must come before TOP 2; the full SQL is
    // printed on failure.
    assertTrue(sql.startsWith("SELECT DISTINCT TOP 2 "), sql);
  }
}
