/*
 * Exercises the ClickHouse connector against ClickhouseServerStandIn through
 * ClickhouseStandInFixture. setUp builds a single fixture and the master head version of trade,
 * with get-by-key allowed. That version's query runner is shared by most tests, and tearDown
 * closes the fixture. The tests cover table discovery, list, get-by-key, distinct, single- and
 * multi-step aggregates, emulated time travel, timeouts that stop queries on the server,
 * aggregate-table SQL and instant filters. Several tests create tables of their own (replaced, tt,
 * slow, agg, stamp) with plain CREATE statements on the one server, so each name can be created
 * only once per fixture. Every test is cut off at 60 seconds on a separate thread.
 */
package com.ixdaro.database.clickhouse.internal;

import static com.ixdaro.database.clickhouse.internal.ClickhouseStandInFixture.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixdaro.database.api.conditions.BaseConditions;
import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.query.DistinctQuery;
import com.ixdaro.database.api.query.GetByKeyQuery;
import com.ixdaro.database.api.query.ListQuery;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.api.settings.DiscovererSettings;
import com.ixdaro.database.clickhouse.api.ClickhouseDatabaseSettings;
import com.ixdaro.database.clickhouse.api.ClickhousePropertiesV2;
import com.ixdaro.database.clickhouse.private_.query.ClickhouseAggregateTableSqlGenerator;
import com.ixdaro.database.clickhouse.private_.query.ClickhouseQueryRunner;
import com.ixdaro.database.clickhouse.private_.query.agg.ClickhouseAggregatedRunnableQuery;
import com.ixdaro.database.clickhouse.private_.version.ClickhouseDataVersion;
import com.ixdaro.database.internal.query.AggregateQuery;
import com.ixdaro.database.internal.query.IAggregateCursor;
import com.ixdaro.database.internal.query.IAggregateQueryResult;
import com.ixdaro.database.internal.query.resolution.UnifiedApiQuery;
import com.ixdaro.database.sql.api.schema.EmulatedTimeTravelDescription;
import com.ixdaro.database.sql.api.schema.SqlTableId;
import com.ixdaro.tech.aggregation.internal.element.impl.SingleFieldAggregatedElement;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import java.time.Duration;
import java.time.Instant;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** The connector behind the licence check, against the ClickHouse stand-in server. */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class ClickhouseConnectorTest {

  /**
   * These are set once in setUp and shared by the tests. The version's settings allow get-by-key,
   * which getByKeyQuery needs.
   */
  private static ClickhouseStandInFixture fixture;
  private static ClickhouseDataVersion version;
  private static ClickhouseQueryRunner runner;

  @BeforeAll
  static void setUp() throws Exception {
    fixture = new ClickhouseStandInFixture();
    version = fixture.versions("trade", ClickhouseDatabaseSettings.builder()
        .getByKeyBehavior(ClickhouseDatabaseSettings.GetByKeyBehavior.ALLOW).build()).getMasterHead();
    runner = version.getQueryRunner();
  }

  @AfterAll
  static void tearDown() throws Exception {
    fixture.close();
  }

  /**
   * Maps each name to an AliasedField in the order given.
   */
  private static List<AliasedField> fields(final String... names) {
    return List.of(names).stream().map(AliasedField::fromFieldName).toList();
  }

  @Test
  void listTablesAndDiscoverWithEngineCheck() throws Exception {
    // A ReplacingMergeTree table is listed by listTables but refused by fromTableId.
    fixture.execute("CREATE TABLE replaced (id Int32) ENGINE = ReplacingMergeTree() ORDER BY id");
    assertTrue(ClickhouseDiscoverer.listTables(fixture.config).get("default").stream()
        .map(SqlTableId::getTableName).toList().containsAll(List.of("replaced", "trade")));
    final var trade = ClickhouseDiscoverer.fromTableId(
        fixture.config, DiscovererSettings.defaults(), new SqlTableId(null, "default", "trade"));
    // The fields come back in declared column order, ver included.
    assertEquals(List.of("id", "desk", "qty", "price", "ver"),
        trade.getFields().stream().map(f -> f.getLocalName()).toList());
    final var e = assertThrows(IllegalArgumentException.class, () -> ClickhouseDiscoverer.fromTableId(
        fixture.config, DiscovererSettings.defaults(), new SqlTableId(null, "default", "replaced")));
    assertTrue(e.getMessage().contains("has an engine which is not supported ReplacingMergeTree"), e.getMessage());
    // A table that does not exist fails with IxdaRoRuntimeException rather than
    // IllegalArgumentException.
    final var missing = assertThrows(IxdaRoRuntimeException.class, () -> ClickhouseDiscoverer.fromTableId(
        fixture.config, DiscovererSettings.defaults(), new SqlTableId(null, "default", "missing")));
    assertTrue(missing.getMessage().startsWith("Failed to find table "), missing.getMessage());
  }

  @Test
  void listQuery() {
    // qty >= 10 keeps ids 1 and 2. Row 4, whose qty is NULL, does not match.
    final ListQuery query = ListQuery.builder().baseTable("trade")
        .condition(BaseConditions.greaterOrEqual(FieldPath.of("qty"), 10))
        .fields(fields("id", "desk", "price")).build();
    final List<List<Object>> rows = rows(runner.listQuery(query).run());
    // The sort by id is needed because the result order is not fixed.
    rows.sort(Comparator.comparing(r -> (Integer) r.get(0)));
    assertEquals(List.of(List.of(1, "A", 1.5), List.of(2, "A", 2.5)), rows);
  }

  @Test
  void getByKeyQuery() {
    final GetByKeyQuery query =
        GetByKeyQuery.builder().baseTable("trade").fields(fields("desk", "price")).build();
    // Key 3 is the row (3, 'B', 5, 4.0), projected to desk and price.
    assertEquals(List.of("B", 4.0), runner.getByKeyQuery(query).withKey(3).run().toList());
  }

  @Test
  void distinctQuery() {
    // price >= 1.5 keeps rows 1, 2 and 3, whose desks are A, A and B. Row 4 at 0.5 is dropped.
    final DistinctQuery query = DistinctQuery.builder().baseTable("trade")
        .condition(BaseConditions.greaterOrEqual(FieldPath.of("price"), 1.5))
        .fields(fields("desk")).build();
    // The desks are sorted before comparing, since distinct rows come back in no fixed order.
    assertEquals(List.of("A", "B"), rows(runner.distinctQuery(query).run()).stream()
        .map(r -> (String) r.get(0)).sorted().toList());
  }

  /**
   * Sums qty and price over all rows, grouped by desk.
   */
  private static AggregateQuery sumsByDesk() {
    return AggregateQuery.builder().baseTable("trade").condition(BaseConditions.TRUE)
        .aggregations(List.of(
            SingleFieldAggregatedElement.fromRegistry("qty.SUM", "qty", Types.TYPE_LONG, "SUM"),
            SingleFieldAggregatedElement.fromRegistry("price.SUM", "price", Types.TYPE_DOUBLE, "SUM")))
        .groupByFields(fields("desk")).build();
  }

  /**
   * Keys the result by desk in a TreeMap. qty's sum is read as a Number and turned into a long, so
   * the comparison with 30L does not depend on the boxed type returned.
   */
  private static Map<Object, List<Object>> byDesk(final IAggregateQueryResult result) {
    final Map<Object, List<Object>> byDesk = new TreeMap<>();
    final IAggregateCursor cursor = result.createCursor();
    while (cursor.next()) {
      byDesk.put(cursor.getPointReader().read(0), List.of(
          ((Number) cursor.getAggregateReader().read(0)).longValue(), cursor.getAggregateReader().read(1)));
    }
    cursor.close();
    return byDesk;
  }

  @Test
  void aggregateQuery() {
    // For A, qty is 10+20=30 and price is 1.5+2.5=4.0. For B, qty is 5 (the NULL adds nothing) and
    // price is 4.0+0.5=4.5.
    assertEquals(Map.of("A", List.of(30L, 4.0), "B", List.of(5L, 4.5)),
        byDesk(runner.aggregateQuery(sumsByDesk(), Map.of()).run()));
  }

  @Test
  void multiStepAggregateQuery() {
    // One preliminary distinct query on the desks, then one aggregate query per desk.
    final var multiStep = new ClickhouseAggregatedRunnableQuery(version, sumsByDesk(), Map.of()) {
      @Override
      protected boolean needMultipleQueries() {
        // Forcing this path must give the same sums as the single query.
        return true;
      }
    };
    assertEquals(Map.of("A", List.of(30L, 4.0), "B", List.of(5L, 4.5)), byDesk(multiStep.run()));
  }

  @Test
  void emulatedTimeTravelReadsUpToTheVersionOfItsEpoch() throws Exception {
    // Each row's ver column is the version field that the emulated time travel filters on.
    fixture.execute("CREATE TABLE tt (id Int32, ver Int64) ENGINE = MergeTree() ORDER BY id");
    fixture.execute("INSERT INTO tt VALUES (1, 1), (2, 2)");
    final var versions = fixture.versions("tt", ClickhouseDatabaseSettings.builder()
        .emulatedTimeTravelDescription(EmulatedTimeTravelDescription.builder().versionField("tt", "ver").build())
        .build());
    final ClickhouseDataVersion first = versions.getMasterHead();
    final ListQuery all = ListQuery.builder().baseTable("tt").fields(fields("id")).build();
    fixture.execute("INSERT INTO tt VALUES (3, 3)");
    // first was created while the largest ver was 2, so it still sees 2 rows after the row with
    // ver 3 is inserted.
    assertEquals(2, rows(first.getQueryRunner().listQuery(all).run()).size());
    // The next version sees all 3 rows, and first keeps its 2.
    versions.createNextVersion(first.getDatabaseSchema());
    assertEquals(3, rows(versions.getMasterHead().getQueryRunner().listQuery(all).run()).size());
    assertEquals(2, rows(first.getQueryRunner().listQuery(all).run()).size());
  }

  @Test
  void timedOutQueryIsKilledOnTheServer() throws Exception {
    // A long query: the stand-in's engine runs its statements one at a time, so the next query
    // only answers once KILL QUERY has stopped this one.
    fixture.execute("CREATE VIEW slow AS SELECT COUNT(*) AS n FROM SYSTEM_RANGE(1, 1000000) a,"
        + " SYSTEM_RANGE(1, 1000000) b");
    // The view cross-joins two million-row ranges.
    final ClickhouseDataVersion slow =
        fixture.versions("slow", ClickhouseDatabaseSettings.defaults()).getMasterHead();
    final ListQuery query = ListQuery.builder().baseTable("slow").fields(fields("n")).build();
    // A second trade query that answers within 20 seconds shows that the slow query no longer
    // holds the engine.
    final Runnable tradeAnswers = () -> assertTimeoutPreemptively(Duration.ofSeconds(20), () -> assertEquals(4,
        rows(runner.listQuery(ListQuery.builder().baseTable("trade").fields(fields("id")).build()).run()).size()));
    // The one-second timeout makes the run throw IxdaRoRuntimeException.
    assertThrows(IxdaRoRuntimeException.class,
        () -> slow.getQueryRunner().listQuery(query).withTimeout(Duration.ofSeconds(1)).run());
    tradeAnswers.run();
    // A query of no timeout of its own runs at most the configuration's longest.
    try (ClickhouseConfiguration shortConfig = ClickhouseConfiguration.from(
        ClickhousePropertiesV2.from(ClickhouseStandInFixture.url(fixture.server.getPort())), Duration.ofSeconds(1))) {
      final ClickhouseQueryRunner bounded = ClickhouseStandInFixture.versions(
          shortConfig, "slow", ClickhouseDatabaseSettings.defaults()).getMasterHead().getQueryRunner();
      // The bound applies with no timeout on the query itself. The message carries the duration as
      // PT1S, its Duration.toString form.
      final var e = assertTimeoutPreemptively(Duration.ofSeconds(10),
          () -> assertThrows(IxdaRoRuntimeException.class, () -> bounded.listQuery(query).run()));
      assertTrue(e.getMessage().contains("PT1S"), e.getMessage());
      tradeAnswers.run();
    }
  }

  /**
   * qty >= 10 and desk IN ('A','C') leave rows 1 and 2, both desk A. No trade row has desk C, so
   * agg holds a single row.
   */
  @Test
  void aggregateTableIsCreatedWithTheQueryValuesAsLiterals() throws Exception {
    // Several parameters on one line, each replaced by its own literal.
    final AggregateQuery query = AggregateQuery.builder().baseTable("trade")
        .condition(BaseConditions.and(BaseConditions.greaterOrEqual(FieldPath.of("qty"), 10L),
            BaseConditions.in(FieldPath.of("desk"), "A", "C")))
        .aggregations(List.of(SingleFieldAggregatedElement.fromRegistry("qty.SUM", "qty", Types.TYPE_LONG, "SUM")))
        .groupByFields(fields("desk")).build();
    // The generated CREATE statement is run as plain SQL, so the three values 10, 'A' and 'C' must
    // already be written into it as literals.
    fixture.execute(new ClickhouseAggregateTableSqlGenerator(version).createTableFromQuery(
        new SqlTableId(null, "default", "agg"), UnifiedApiQuery.from(query, Map.of(), null)));
    final ListQuery all = ListQuery.builder().baseTable("agg").fields(fields("desk")).build();
    assertEquals(List.of(List.of("A")), rows(fixture.versions("agg", ClickhouseDatabaseSettings.defaults())
        .getMasterHead().getQueryRunner().listQuery(all).run()));
  }

  @Test
  void instantFilterKeepsFractionalSeconds() throws Exception {
    // DateTime64(3) keeps milliseconds, so the two rows differ only by 0.5 seconds.
    fixture.execute("CREATE TABLE stamp (id Int32, at DateTime64(3)) ENGINE = MergeTree() ORDER BY id");
    fixture.execute("INSERT INTO stamp VALUES (1, '2024-01-02 03:04:05.500'), (2, '2024-01-02 03:04:05')");
    // Only id 1 is at .500. A filter that dropped the fraction would match id 2 instead.
    final ListQuery query = ListQuery.builder().baseTable("stamp")
        .condition(BaseConditions.equal(FieldPath.of("at"), Instant.parse("2024-01-02T03:04:05.500Z")))
        .fields(fields("id")).build();
    assertEquals(List.of(List.of(1)), rows(fixture.versions("stamp", ClickhouseDatabaseSettings.defaults())
        .getMasterHead().getQueryRunner().listQuery(query).run()));
  }

  @Test
  void queryAnswersWithinATimeoutUnderOneSecond() throws Exception {
    final ListQuery query = ListQuery.builder().baseTable("trade").fields(fields("id")).build();
    // A timeout below one second still lets the four-row query finish.
    assertEquals(4, rows(runner.listQuery(query).withTimeout(Duration.ofMillis(900)).run()).size());
  }
}
