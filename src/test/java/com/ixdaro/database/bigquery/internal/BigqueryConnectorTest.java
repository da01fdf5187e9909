/*
 * Exercises the BigQuery connector through one shared fixture. setUp takes the master head version
 * of the "trade" table, with native time travel off and get-by-key allowed, and most tests query
 * through its runner. Tests that need other tables create them with execute and then open a
 * version of that table through fixture.versions, sometimes with their own discoverer settings.
 * Results are turned into lists with rows and, where several rows come back, sorted or grouped
 * before comparison, so row order is never asserted. tearDown closes the fixture once all tests
 * have run.
 */
package com.ixdaro.database.bigquery.internal;

import static com.ixdaro.database.bigquery.internal.BigqueryStandInFixture.DATASET;
import static com.ixdaro.database.bigquery.internal.BigqueryStandInFixture.execute;
import static com.ixdaro.database.bigquery.internal.BigqueryStandInFixture.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixdaro.database.api.conditions.BaseConditions;
import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.query.DistinctQuery;
import com.ixdaro.database.api.query.GetByKeyQuery;
import com.ixdaro.database.api.query.ListQuery;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.api.settings.DiscovererSettings;
import com.ixdaro.database.bigquery.api.BigqueryDatabaseSettings;
import com.ixdaro.database.bigquery.private_.BigqueryDataVersion;
import com.ixdaro.database.bigquery.private_.query.BigqueryAggregateQueryRunner;
import com.ixdaro.database.bigquery.private_.query.BigqueryQueryRunner;
import com.ixdaro.database.internal.query.IAggregateCursor;
import com.ixdaro.database.internal.query.IAggregateQueryResult;
import com.ixdaro.database.internal.query.IPreparedAggregateQuery;
import com.ixdaro.database.sql.api.schema.EmulatedTimeTravelDescription;
import com.ixdaro.database.sql.api.schema.SqlTableId;
import com.ixdaro.database.sql.internal.schema.descriptions.InternalFieldDescription;
import com.ixdaro.tech.aggregation.internal.element.impl.SingleFieldAggregatedElement;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.core.api.exceptions.service.InternalServiceException;
import com.google.cloud.bigquery.TableId;

import java.math.BigDecimal;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** The connector behind the licence check, against the BigQuery stand-in service. */
@Timeout(60)
class BigqueryConnectorTest {

  /**
   * Shared by every test, so tables created by one test stay in the dataset until a later
   * statement drops them.
   */
  private static BigqueryStandInFixture fixture;
  /**
   * Kept apart from its runner because sumsByDesk and the multi-step runner need the version
   * itself.
   */
  private static BigqueryDataVersion version;
  private static BigqueryQueryRunner runner;

  @BeforeAll
  static void setUp() throws Exception {
    fixture = new BigqueryStandInFixture();
    // ALLOW is the get-by-key behavior the getByKeyQuery test runs under on this shared runner.
    version = fixture.versions("trade", BigqueryDatabaseSettings.builder().useNativeTimeTravel(false)
        .getByKeyBehavior(BigqueryDatabaseSettings.GetByKeyBehavior.ALLOW).build()).getMasterHead();
    runner = version.getQueryRunner();
  }

  @AfterAll
  static void tearDown() {
    fixture.close();
  }

  private static List<AliasedField> fields(final String... names) {
    // The order of the names is kept, and it sets the column order of each result row.
    return List.of(names).stream().map(AliasedField::fromFieldName).toList();
  }

  @Test
  void listTablesAndDiscover() {
    // The listing is filtered down to "trade", so the check does not depend on the other tables
    // the tests add to the dataset.
    assertEquals(List.of("trade"), BigqueryDiscoverer.listTables(fixture.config).get(DATASET).stream()
        .map(SqlTableId::getTableName).filter("trade"::equals).toList());
    final var trade = BigqueryDiscoverer.fromTableId(fixture.config, DiscovererSettings.defaults(),
        TableId.of(BigqueryStandInFixture.PROJECT, DATASET, "trade"));
    assertEquals(List.of("id", "desk", "qty", "price"),
        trade.getFields().stream().map(f -> f.getLocalName()).toList());
    // Nullability comes from the external column: qty is nullable and desk is not.
    assertTrue(((InternalFieldDescription) trade.getField("qty")).isExternalFieldNullable());
    assertFalse(((InternalFieldDescription) trade.getField("desk")).isExternalFieldNullable());
  }

  @Test
  void listQuery() {
    final ListQuery query = ListQuery.builder().baseTable("trade")
        .condition(BaseConditions.greaterOrEqual(FieldPath.of("qty"), 10))
        .fields(fields("id", "desk", "price")).build();
    final List<List<Object>> rows = rows(runner.listQuery(query).run());
    // The query sets no order, so rows are sorted by id; the id is read through Number so the sort
    // does not depend on its boxed type.
    rows.sort(Comparator.comparing(r -> ((Number) r.get(0)).longValue()));
    assertEquals(List.of(List.of(1L, "A", 1.5), List.of(2L, "A", 2.5)), rows);
  }

  @Test
  void getByKeyQuery() {
    final GetByKeyQuery query =
        GetByKeyQuery.builder().baseTable("trade").fields(fields("desk", "price")).build();
    // Key 3 gives desk "B" and price 4.0; an unknown key such as 99 gives null, not an empty row.
    assertEquals(List.of("B", 4.0), runner.getByKeyQuery(query).withKey(3L).run().toList());
    assertNull(runner.getByKeyQuery(query).withKey(99L).run());
  }

  @Test
  void listAndGetByKeyReadTheVectorFieldFromItsElementColumns() throws Exception {
    execute("DROP TABLE IF EXISTS " + DATASET + ".curve",
        "CREATE TABLE " + DATASET + ".curve (id INT NOT NULL, name VARCHAR(3) NOT NULL,"
            + " rate_0 DOUBLE, rate_1 DOUBLE, rate_2 DOUBLE, rate_3 DOUBLE)",
        "INSERT INTO " + DATASET + ".curve VALUES (1, 'EUR', 0.25, 0.5, 0.75, 1.0), (2, 'USD', 1, 2, 3, 4)");
    // With the delimiter "_" and a threshold of 3, the four rate_N columns fold into one vector
    // field "rate", and the integer values of the USD row come back as doubles.
    final BigqueryQueryRunner curve = fixture.versions("curve", BigqueryDatabaseSettings.builder().useNativeTimeTravel(false).build(),
        DiscovererSettings.builder().useAutoVectorizer(true).autoVectorizerDelimiter("_")
            .minThresholdForAutoVectorizer(3).build()).getMasterHead().getQueryRunner();
    final List<List<Object>> rows = rows(curve.listQuery(
        ListQuery.builder().baseTable("curve").fields(fields("id", "name", "rate")).build()).run());
    rows.sort(Comparator.comparing(r -> ((Number) r.get(0)).longValue()));
    assertEquals("[[1, EUR, [0.25, 0.5, 0.75, 1.0]], [2, USD, [1.0, 2.0, 3.0, 4.0]]]", deepToString(rows));
    final GetByKeyQuery byKey = GetByKeyQuery.builder().baseTable("curve").fields(fields("rate", "name")).build();
    assertEquals("[[1.0, 2.0, 3.0, 4.0], USD]", deepToString(curve.getByKeyQuery(byKey).withKey(2L).run().toList()));
  }

  private static String deepToString(final List<?> values) {
    // Rows become Object arrays so Arrays.deepToString also expands a vector returned as an array;
    // a List prints its elements either way.
    return Arrays.deepToString(values.stream().map(v -> v instanceof List<?> l ? l.toArray() : v).toArray());
  }

  @Test
  void distinctQuery() {
    final DistinctQuery query = DistinctQuery.builder().baseTable("trade")
        .condition(BaseConditions.greaterOrEqual(FieldPath.of("price"), 1.5))
        .fields(fields("desk")).build();
    // Prices of at least 1.5 keep rows of both desks, and each desk appears once.
    assertEquals(List.of("A", "B"), rows(runner.distinctQuery(query).run()).stream()
        .map(r -> (String) r.get(0)).sorted().toList());
  }

  @Test
  void numericAndTimestampColumnsKeepTheirPrecision() throws Exception {
    execute("DROP TABLE IF EXISTS " + DATASET + ".prec",
        "CREATE TABLE " + DATASET + ".prec (id INT NOT NULL, amount DECIMAL(20, 2) NOT NULL, at DATETIME(6) NOT NULL)",
        "INSERT INTO " + DATASET + ".prec VALUES (1, 1.25, '2024-05-01 10:00:00.123456'), (2, 2.5, '2024-05-01 10:00:00.123999')");
    final var prec = BigqueryDiscoverer.fromTableId(fixture.config, DiscovererSettings.defaults(),
        TableId.of(BigqueryStandInFixture.PROJECT, DATASET, "prec"));
    // DECIMAL(20, 2) is discovered as BigDecimal, so no precision is lost to a double.
    assertEquals(BigDecimal.class, prec.getField("amount").getType().getDataClass());
    // The Instant carries microseconds, so only row 1 matches; row 2 differs from it only after
    // the millisecond.
    final ListQuery query = ListQuery.builder().baseTable("prec")
        .condition(BaseConditions.equal(FieldPath.of("at"), Instant.parse("2024-05-01T10:00:00.123456Z")))
        .fields(fields("id", "amount")).build();
    // BigDecimal.equals compares scale, so "1.250000000" checks the exact scale the runner
    // returns.
    assertEquals(List.of(List.of(1L, new BigDecimal("1.250000000"))), rows(fixture.versions("prec",
        BigqueryDatabaseSettings.builder().useNativeTimeTravel(false).build()).getMasterHead().getQueryRunner().listQuery(query).run()));
  }

  @Test
  void failedJobSurfacesWithTheServiceMessage() throws Exception {
    // The version is taken while the table exists, and the table is dropped afterwards, so the
    // failure shows only when the query runs.
    execute("CREATE TABLE IF NOT EXISTS " + DATASET + ".gone (id INT NOT NULL)");
    final BigqueryDataVersion gone = fixture.versions("gone", BigqueryDatabaseSettings.defaults()).getMasterHead();
    execute("DROP TABLE " + DATASET + ".gone");
    final var query = ListQuery.builder().baseTable("gone").fields(fields("id")).build();
    final var e = assertThrows(InternalServiceException.class, () -> gone.getQueryRunner().listQuery(query).run());
    // The service message is on the cause of the InternalServiceException; it is passed as the
    // assertion message too.
    assertTrue(e.getCause().getMessage().contains("Table 'bq_test.gone' doesn't exist"), e.getCause().getMessage());
  }

  /**
   * Each call compiles a fresh grouped query: the sums of qty and price per desk on the shared
   * version.
   */
  private static IPreparedAggregateQuery sumsByDesk() {
    return version.getQueryManager().aggregateQuery().forTable("trade").withoutCondition()
        .aggregate(List.of(
            SingleFieldAggregatedElement.fromRegistry("qty.SUM", "qty", Types.TYPE_LONG, "SUM"),
            SingleFieldAggregatedElement.fromRegistry("price.SUM", "price", Types.TYPE_DOUBLE, "SUM")))
        .groupBy(fields("desk")).compile();
  }

  private static Map<Object, List<Object>> byDesk(final IAggregateQueryResult result) {
    final Map<Object, List<Object>> byDesk = new TreeMap<>();
    final IAggregateCursor cursor = result.createCursor();
    // The aggregate columns are found by their names in the aggregate format, not by position.
    final int qty = cursor.getAggregateFormat().getFieldIndex("qty.SUM");
    final int price = cursor.getAggregateFormat().getFieldIndex("price.SUM");
    while (cursor.next()) {
      // The group key is point column 0, the desk; the qty sum is read through Number so the
      // comparison does not depend on its boxed type.
      byDesk.put(cursor.getPointReader().read(0), List.of(
          ((Number) cursor.getAggregateReader().read(qty)).longValue(), cursor.getAggregateReader().read(price)));
    }
    cursor.close();
    return byDesk;
  }

  @Test
  void aggregateQueryReadThroughStorageStreams() throws Exception {
    // Desk A sums qty 30 and prices 1.5 + 2.5 = 4.0; desk B sums qty 5 and price 4.5.
    final IAggregateQueryResult result = runner.aggregateQuery(sumsByDesk().getUnderlyingQuery(), Map.of()).run();
    assertEquals(Map.of("A", List.of(30L, 4.0), "B", List.of(5L, 4.5)), byDesk(result));
    // A timeout under a second is given to the query as it is.
    assertEquals(Map.of("A", List.of(30L, 4.0), "B", List.of(5L, 4.5)), byDesk(runner.aggregateQuery(
        sumsByDesk().getUnderlyingQuery(), Map.of()).withTimeout(Duration.ofMillis(900)).run()));
  }

  @Test
  void multiStepAggregateQuery() {
    // One preliminary distinct query on the desks, then one aggregate query per desk.
    final var multiStep = new BigqueryAggregateQueryRunner(version, sumsByDesk().getUnderlyingQuery(), Map.of()) {
      @Override
      protected boolean needMultipleQueries() {
        // Forcing true sends the runner down the multi-step path, which must give the same sums as
        // the single query.
        return true;
      }
    };
    assertEquals(Map.of("A", List.of(30L, 4.0), "B", List.of(5L, 4.5)), byDesk(multiStep.run()));
  }

  @Test
  void nativeTimeTravelReadsTheTableAsOfItsVersion() throws Exception {
    // System versioning keeps the row history that the default settings, with native time travel,
    // read from.
    execute("DROP TABLE IF EXISTS " + DATASET + ".hist",
        "CREATE TABLE " + DATASET + ".hist (id INT NOT NULL, qty BIGINT NOT NULL) WITH SYSTEM VERSIONING",
        "INSERT INTO " + DATASET + ".hist VALUES (1, 10), (2, 20)");
    final var versions = fixture.versions("hist", BigqueryDatabaseSettings.defaults());
    final BigqueryDataVersion first = versions.getMasterHead();
    final ListQuery all = ListQuery.builder().baseTable("hist").fields(fields("id")).build();
    // The pause puts the next insert after the moment the first version reads at.
    Thread.sleep(1100);
    execute("INSERT INTO " + DATASET + ".hist VALUES (3, 30)");
    // The first version still sees 2 rows; only the next version created afterwards sees the
    // inserted third row.
    assertEquals(2, rows(first.getQueryRunner().listQuery(all).run()).size());
    versions.createNextVersion(first.getDatabaseSchema());
    assertEquals(3, rows(versions.getMasterHead().getQueryRunner().listQuery(all).run()).size());
  }

  @Test
  void emulatedTimeTravelReadsUpToTheVersionOfItsEpoch() throws Exception {
    execute("DROP TABLE IF EXISTS " + DATASET + ".tt",
        "CREATE TABLE " + DATASET + ".tt (id INT NOT NULL, ver BIGINT NOT NULL)");
    // The ver column marks which version each row of tt belongs to.
    final var versions = fixture.versions("tt", BigqueryDatabaseSettings.builder().useNativeTimeTravel(false)
        .emulatedTimeTravelDescription(EmulatedTimeTravelDescription.builder().versionField("tt", "ver").build())
        .build());
    final ListQuery all = ListQuery.builder().baseTable("tt").fields(fields("id")).build();
    // The table is empty: its version is the version of an empty table.
    final BigqueryDataVersion empty = versions.getMasterHead();
    execute("INSERT INTO " + DATASET + ".tt VALUES (1, 1), (2, 2)");
    // Rows inserted after the empty version was taken stay invisible to it.
    assertEquals(0, rows(empty.getQueryRunner().listQuery(all).run()).size());
    versions.createNextVersion(empty.getDatabaseSchema());
    final BigqueryDataVersion second = versions.getMasterHead();
    execute("INSERT INTO " + DATASET + ".tt VALUES (3, 3)");
    // The second version sees rows with ver 1 and 2 but not the row with ver 3 inserted after it.
    assertEquals(2, rows(second.getQueryRunner().listQuery(all).run()).size());
  }
}
