/*
 * Tests the SQL loading plugin's data tables and JdbcDiscovery against source_sql_table on the
 * local PostgreSQL. createTable recreates that table once with a single row covering integer,
 * text, numeric, date, timestamp, float-array and boolean columns. The tests check the schema that
 * a registered SQL table infers from the query's result metadata, and the column calculators that
 * discovery adds with and without a StoreReader. They also check failure on a bad query or an
 * unknown table kind, and that loading stops before any data reaches a datastore.
 */
package io.vallarel.loading.sql.private_;

import static com.ixdaro.database.sql.internal.jdbc.PgTestTables.DRIVER;
import static com.ixdaro.database.sql.internal.jdbc.PgTestTables.URL;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ixdaro.database.datastore.api.description.impl.DatastoreSchemaDescription;
import com.ixdaro.database.datastore.api.description.impl.FieldDescription;
import com.ixdaro.database.datastore.api.description.impl.StoreDescription;
import com.ixdaro.database.sql.internal.jdbc.PgTestTables;
import com.ixdaro.lic.licensing.api.LicenseRuntimeException;
import com.ixdaro.source.common.api.IColumnCalculator;
import com.ixdaro.source.jdbc.internal.SimpleConnectionSupplier;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.vallarel.application.api.loading.Type;
import com.ixdaro.vallarel.application.api.loading.impl.LoadingParams;
import com.ixdaro.vallarel.application.internal.VallarelApplication;
import com.ixdaro.vallarel.application.internal.loading.Schema;
import com.ixdaro.vallarel.application.internal.loading.impl.StoreReader;
import com.ixdaro.vallarel.application.private_.DatastoreHolder;
import com.ixdaro.vallarel.application.private_.loading.DataTablesRegistry;
import com.ixdaro.vallarel.application.private_.loading.impl.ADataTableWithSchema;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The SQL data tables of the SQL loading plugin, on the local PostgreSQL. */
class SqlDataTableTest {

  /**
   * The ? is bound from the parameter list; with List.of(0) it keeps rows with id > 0, which here
   * is the single row.
   */
  static final String QUERY =
      "SELECT id, name, price, day, ts, vals, flag FROM source_sql_table WHERE id > ?";

  @BeforeAll
  static void createTable() throws Exception {
    // Dropped and recreated so the one-row contents are exact on every run.
    PgTestTables.execute(
        "DROP TABLE IF EXISTS source_sql_table",
        "CREATE TABLE source_sql_table (id INT NOT NULL, name VARCHAR(20), price NUMERIC(10,2),"
            + " day DATE, ts TIMESTAMP, vals FLOAT8[], flag BOOLEAN NOT NULL)",
        "INSERT INTO source_sql_table VALUES (1, 'a', 1.5, DATE '2024-01-02',"
            + " TIMESTAMP '2024-01-02 03:04:05', ARRAY[1.0, 2.0], true)");
  }

  @Test
  void startRegistersJdbcFactoryWhoseTableInfersTheSchema() {
    try (VallarelApplication application = VallarelApplication.start()) {
      // The factory is looked up by SqlDataSourceFactory.KEY and given the loading parameters as a
      // map from SqlLoadingParams.toMap.
      final Object table =
          DataTablesRegistry.get(SqlDataSourceFactory.KEY)
              .createTable(
                  application.getDataManager(),
                  "prices",
                  LoadingParams.defaults(),
                  new SqlLoadingParams(URL, QUERY, List.of(0), DRIVER).toMap());
      final Schema schema = ((ADataTableWithSchema) table).getSchema();
      final Map<String, Type> fields = new LinkedHashMap<>();
      schema.forEachField(fields::put);
      // The LinkedHashMap keeps the order in which forEachField visits the fields, so the names
      // must match the SELECT order.
      assertEquals(
          List.of("id", "name", "price", "day", "ts", "vals", "flag"),
          List.copyOf(fields.keySet()));
      // NUMERIC(10,2) is inferred as NULLABLE_DOUBLE and FLOAT8[] as DOUBLE_ARRAY; the other
      // columns map to integer, string, date, date-time and boolean types.
      assertEquals(
          List.of(
              Type.NULLABLE_INTEGER,
              Type.STRING,
              Type.NULLABLE_DOUBLE,
              Type.LOCAL_DATE,
              Type.LOCAL_DATE_TIME,
              Type.DOUBLE_ARRAY,
              Type.BOOLEAN),
          List.copyOf(fields.values()));
    }
  }

  @Test
  void discoveryAddsCalculatorsForDatesAndTimestamps() {
    // Runs with no parameters and no store reader; the calculators then cover only the date and
    // timestamp columns, day and ts.
    final SqlParsingInfo info =
        JdbcDiscovery.discover(
            new SimpleConnectionSupplier(URL, null, null, DRIVER),
            QUERY,
            List.of(),
            null);
    assertEquals(
        List.of("day", "ts"),
        info.getCalculators().stream().map(IColumnCalculator::getColumnName).toList());
  }

  @Test
  void aStoreReaderGivesTheStoreTypesAndTheirConversions() {
    try (VallarelApplication application = VallarelApplication.start()) {
      // The store declares price as float, so the discovered store schema uses NULLABLE_FLOAT
      // rather than the NULLABLE_DOUBLE inferred from NUMERIC.
      final var store =
          StoreDescription.simpleBuilder()
              .name("prices")
              .fields(
                  new FieldDescription("id", "int"),
                  new FieldDescription("price", "float"),
                  new FieldDescription("vals", "double[]", true, null))
              .keyFieldNames("id")
              .build();
      // With a StoreReader, discovery gives a store schema and calculators for the store's
      // columns.
      final SqlParsingInfo info =
          JdbcDiscovery.discover(
              new SimpleConnectionSupplier(URL, null, null, DRIVER),
              "SELECT id, price, vals FROM source_sql_table WHERE id > ?",
              List.of(0),
              new StoreReader(store));
      final Map<String, Type> fields = new LinkedHashMap<>();
      info.getStoreSchema().forEachField(fields::put);
      assertEquals(
          Map.of("id", Type.NULLABLE_INTEGER, "price", Type.NULLABLE_FLOAT, "vals", Type.DOUBLE_ARRAY),
          fields);
      // Unlike discovery without a store, each of the three queried columns gets a calculator.
      assertEquals(
          List.of("id", "price", "vals"),
          info.getCalculators().stream().map(IColumnCalculator::getColumnName).toList());
    }
  }

  @Test
  void discoveryOfABadQueryFails() {
    final var supplier =
        new SimpleConnectionSupplier(URL, null, null, DRIVER);
    // Discovering a query on a table that does not exist fails with IxdaRoRuntimeException.
    assertThrows(
        IxdaRoRuntimeException.class,
        () -> JdbcDiscovery.discover(supplier, "SELECT * FROM no_such_source_table WHERE 1 = ?", List.of(1), null));
  }

  @Test
  void unknownTableKindIsRefused() {
    // An unknown table kind is refused at the registry lookup itself.
    assertThrows(IxdaRoRuntimeException.class, () -> DataTablesRegistry.get("NO_SUCH_KIND"));
  }

  @Test
  void loadingIntoADatastoreStopsAtTheLicenceCheck() {
    try (VallarelApplication application = VallarelApplication.start()) {
      final var table =
          (ADataTableWithSchema)
              DataTablesRegistry.get(SqlDataSourceFactory.KEY)
                  .createTable(
                      application.getDataManager(),
                      "prices",
                      LoadingParams.defaults(),
                      new SqlLoadingParams(URL, QUERY, List.of(0), DRIVER).toMap());
      // Loading the table into "master" fails with IxdaRoRuntimeException.
      assertThrows(
          IxdaRoRuntimeException.class, () -> application.getDataManager().load(table, "master"));
      final var store =
          StoreDescription.simpleBuilder()
              .name("prices")
              .fields(new FieldDescription("id", "int"), new FieldDescription("name", "string"))
              .keyFieldNames("id")
              .build();
      // The holder is built directly from a one-store schema with no references; starting it
      // reaches the licence check and fails there.
      final var holder =
          new DatastoreHolder(new DatastoreSchemaDescription(List.of(store), List.of()));
      assertThrows(LicenseRuntimeException.class, holder::start);
    }
  }
}
