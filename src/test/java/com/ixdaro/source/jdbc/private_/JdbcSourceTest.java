/*
 * Fetches the rows of a PostgreSQL query through a JDBC source into a store message channel, and
 * records both what the channel publishes and what the loading report holds. Each fetching test
 * calls fetch. fetch builds a one-connection source with one topic, a tuplizer that reads id from
 * column 0 and a date from column 1, and a publisher that appends tuples to published. The source
 * is closed when fetch returns, after which the test reads the first report for its line count and
 * errors. Two more tests check a topic setting at build time, and check that channel creation
 * matches each store field against the query's column types, using a proxied datastore.
 */
package com.ixdaro.source.jdbc.private_;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixdaro.database.datastore.api.IDatastore;
import com.ixdaro.database.datastore.api.description.impl.DatastoreSchemaDescription;
import com.ixdaro.database.datastore.api.description.impl.FieldDescription;
import com.ixdaro.database.datastore.api.description.impl.StoreDescription;
import com.ixdaro.database.datastore.api.transaction.ITransactionManager;
import com.ixdaro.source.common.api.IStoreMessage;
import com.ixdaro.source.common.api.ITuplePublisher;
import com.ixdaro.source.common.internal.StoreMessageChannel;
import com.ixdaro.database.sql.internal.jdbc.PgTestTables;
import com.ixdaro.source.jdbc.api.IJdbcSource;
import com.ixdaro.source.jdbc.api.JdbcMessageChannelFactory;
import com.ixdaro.source.jdbc.api.calculator.LocalDateJdbcColumnCalculator;
import com.ixdaro.source.jdbc.api.impl.JdbcDefaultColumnCalculator;
import com.ixdaro.source.jdbc.api.impl.JdbcTopic;
import com.ixdaro.source.jdbc.api.impl.ResultSetRow;
import com.ixdaro.source.jdbc.internal.translator.JdbcTuplizer;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.registry.Registry;
import com.ixdaro.vallarel.application.internal.VallarelApplication;
import com.ixdaro.vallarel.application.private_.loading.report.LoadingReports;
import io.vallarel.loading.sql.private_.SqlMessageHandler;
import java.lang.reflect.Proxy;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The JDBC source fetching a query of the local PostgreSQL into a store message channel. */
class JdbcSourceTest {

  /** The tuples the channel publishes to the store. */
  final List<Object[]> published = Collections.synchronizedList(new ArrayList<>());
  /**
   * JUnit creates a new instance for each test method by default, so every test starts with an
   * empty report list and an empty published list.
   */
  final LoadingReports reports = new LoadingReports();

  @BeforeAll
  static void createTable() throws Exception {
    // The source sends health events through the dispatcher that observability contributes, and
    // store descriptions take their field types from the registry.
    Registry.initialize(VallarelApplication.CONTRIBUTORS);
    // No schema prefix, so the table lands in the connection's default schema. It is dropped first
    // so that reruns start from the same three rows, the last with a NULL day.
    PgTestTables.execute(
        "DROP TABLE IF EXISTS source_jdbc_rows",
        "CREATE TABLE source_jdbc_rows (id INT NOT NULL, day DATE)",
        "INSERT INTO source_jdbc_rows VALUES (1, DATE '2024-01-01'), (2, DATE '2024-01-02'), (3, NULL)");
  }

  private void fetch(final String query, final List<Object> parameters) throws Exception {
    // Targets the store days and only records the tuples, so the tests inspect published instead
    // of a real store.
    final ITuplePublisher<String> toStore =
        new ITuplePublisher<>() {
          @Override
          public Collection<String> getTargetStores() {
            return List.of("days");
          }

          @Override
          public void publish(final IStoreMessage<? extends String, ?> message, final List<Object[]> tuples) {
            published.addAll(tuples);
          }
        };
    final var day = new LocalDateJdbcColumnCalculator("day");
    // Reads the second column of each row, as id is read at position 0.
    day.setSourcePosition(1);
    // One pooled connection with no user or password beyond what the URL carries; the try closes
    // the source before fetch returns.
    try (IJdbcSource<ResultSetRow> source =
        IJdbcSource.builder()
            .nativeRows()
            .withConnectionInfo(PgTestTables.URL, null, null, PgTestTables.DRIVER)
            .withPoolSize(1)
            .build()) {
      source.addTopic(
          JdbcTopic.builder()
              .topicName("days")
              .preparedStatement(new JdbcTopic.QueryPreparedStatementSupplier(query, parameters))
              .chunkSize(1)
              .build());
      // The SqlMessageHandler files its report under the key days, which is what the tests read
      // back from reports.
      final var channel =
          new StoreMessageChannel<String, ResultSetRow>(
                  "days",
                  new JdbcTuplizer<>(List.of(new JdbcDefaultColumnCalculator("id", 0), day)),
                  toStore)
              .withMessageHandler(new SqlMessageHandler(reports, "days"));
      source.fetch(channel, List.of());
    }
  }

  @Test
  void fetchPublishesTheRowsAndTheReportCountsTheLines() throws Exception {
    fetch("SELECT id, day FROM source_jdbc_rows WHERE id >= ? ORDER BY id", List.of(2));
    // The tests do not rely on the order of published tuples, so they are sorted by id first. id
    // >= 2 keeps ids 2 and 3, and the NULL day of id 3 comes through as null.
    published.sort((a, b) -> Integer.compare((Integer) a[0], (Integer) b[0]));
    assertEquals(2, published.size());
    assertArrayEquals(new Object[] {2, LocalDate.of(2024, 1, 2)}, published.get(0));
    assertArrayEquals(new Object[] {3, null}, published.get(1));
    final LoadingReports.Report report = reports.getReports().get(0);
    // The line count matches the two published tuples, and the error list stays empty.
    assertEquals(2, report.lineCount());
    assertEquals(List.of(), report.errors());
    assertEquals("days", report.key());
  }

  @Test
  void aQueryErrorReachesTheErrorEntryOfTheReport() throws Exception {
    // The table does not exist, so the query fails before any row is read. The failure ends up in
    // the report rather than being thrown out of fetch.
    fetch("SELECT id, day FROM no_such_source_rows WHERE id >= ?", List.of(1));
    assertTrue(published.isEmpty());
    final LoadingReports.Report report = reports.getReports().get(0);
    assertEquals(0, report.lineCount());
    assertTrue(report.errors().get(0).contains("no_such_source_rows"), report.errors().toString());
  }

  @Test
  void aRowThatCannotBeTranslatedIsReportedAndNotPublished() throws Exception {
    // Aliasing id as day feeds an integer into the date calculator. Both matching rows, ids 2 and
    // 3, therefore fail translation, each adds one error, and nothing is counted as a line.
    fetch("SELECT id, id AS day FROM source_jdbc_rows WHERE id >= ?", List.of(2));
    assertTrue(published.isEmpty());
    final LoadingReports.Report report = reports.getReports().get(0);
    assertEquals(0, report.lineCount());
    assertEquals(2, report.errors().size());
    assertTrue(report.errors().get(0).contains("translating"), report.errors().toString());
  }

  @Test
  void aTopicWhoseQueueIsSmallerThanItsBatchIsRefused() {
    final var topic =
        JdbcTopic.builder()
            .topicName("days")
            .preparedStatement(new JdbcTopic.QueryPreparedStatementSupplier("SELECT 1"))
            .queueSize(10)
            .batchSize(20);
    // Refused at build, before any connection is made, because the queue of 10 is smaller than the
    // batch of 20.
    assertThrows(IllegalArgumentException.class, topic::build);
  }

  @Test
  void channelCreationChecksTheSourceTypeOfEveryStoreField() throws Exception {
    // The columns are a ten-digit NUMERIC, a FLOAT8 array and a VARCHAR(5), to be matched in turn
    // against the fields big, vals and label of store t.
    PgTestTables.execute(
        "DROP TABLE IF EXISTS source_jdbc_types",
        "CREATE TABLE source_jdbc_types (big NUMERIC(10,0), vals FLOAT8[], label VARCHAR(5))");
    try (IJdbcSource<ResultSetRow> source =
        IJdbcSource.builder()
            .nativeRows()
            .withConnectionInfo(PgTestTables.URL, null, null, PgTestTables.DRIVER)
            .withPoolSize(1)
            .build()) {
      source.addTopic(
          JdbcTopic.builder()
              .topicName("types")
              .preparedStatement(
                  new JdbcTopic.QueryPreparedStatementSupplier(
                      "SELECT big, vals, label FROM source_jdbc_types"))
              .build());
      // A ten-digit NUMERIC column goes into a long field.
      new JdbcMessageChannelFactory(source, datastoreWith("string")).createChannel("types", "t");
      // The field after the array field is still checked.
      final var factory = new JdbcMessageChannelFactory(source, datastoreWith("int"));
      // Only the label field differs from the call above, so this failure comes from matching the
      // VARCHAR column against an int field.
      assertThrows(IxdaRoRuntimeException.class, () -> factory.createChannel("types", "t"));
    }
  }

  /** A datastore of one store "t" (big long, vals double[], label of the given type). */
  private static IDatastore datastoreWith(final String labelType) {
    // One store t keyed on big, with vals declared as double[] and label taking the type under
    // test.
    final var description =
        new DatastoreSchemaDescription(
            List.of(
                StoreDescription.simpleBuilder()
                    .name("t")
                    .fields(
                        new FieldDescription("big", "long"),
                        new FieldDescription("vals", "double[]", true, null),
                        new FieldDescription("label", labelType))
                    .keyFieldNames("big")
                    .build()),
            List.of());
    // This proxy answers every call on the transaction manager with the schema description.
    final ITransactionManager manager =
        (ITransactionManager)
            Proxy.newProxyInstance(
                ITransactionManager.class.getClassLoader(),
                new Class<?>[] {ITransactionManager.class},
                (p, m, args) -> description);
    // Only getTransactionManager is told apart; every other method on the datastore returns the
    // same description.
    return (IDatastore)
        Proxy.newProxyInstance(
            IDatastore.class.getClassLoader(),
            new Class<?>[] {IDatastore.class},
            (p, m, args) -> m.getName().equals("getTransactionManager") ? manager : description);
  }
}
