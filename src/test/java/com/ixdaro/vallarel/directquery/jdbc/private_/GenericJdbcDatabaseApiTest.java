/*
 * Tests the generic JDBC DirectQuery API against the local PostgreSQL tables that PgTestTables
 * creates; the API comes from the factory registry under the "Dremio" key. The single test first
 * shows that connectToDatabase rejects an unknown option before any manager exists. It then shows
 * that a known option gets as far as the licence check, which leaves behind a manager whose
 * configuration is already built. That configuration, which the test must close itself, backs both
 * a temporary manager for table listing and a query runner built directly over the discovered
 * trade table. This checks the SQL path even though the licensed connect fails.
 */
package com.ixdaro.vallarel.directquery.jdbc.private_;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixdaro.database.api.conditions.BaseConditions;
import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.query.ListQuery;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.jdbc.api.GenericJdbcDatabaseSettings;
import com.ixdaro.database.sql.api.schema.SqlTableId;
import com.ixdaro.database.sql.internal.jdbc.PgTestTables;
import com.ixdaro.database.sql.internal.jdbc.connection.GenericJdbcConfiguration;
import com.ixdaro.database.sql.internal.jdbc.query.JdbcQueryRunner;
import com.ixdaro.database.sql.internal.query.SplitSqlDialectAdapter;
import com.ixdaro.database.sql.internal.query.SqlAggregationSpec;
import com.ixdaro.database.sql.internal.schema.descriptions.InternalSchemaDescription;
import com.ixdaro.lic.licensing.api.LicenseRuntimeException;
import com.ixdaro.vallarel.application.api.directquery.impl.ExternalDatabaseApiFactoryRegistry;
import com.ixdaro.vallarel.application.internal.VallarelApplication;

import java.time.Duration;
import java.time.LocalDate;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** DirectQuery over a generic JDBC connection, the Dremio dialect chosen by its key, on the local PostgreSQL. */
class GenericJdbcDatabaseApiTest {

  private static final String URL = "jdbc:postgresql://127.0.0.1:5432/postgres";
  private static final Map<String, String> REDACTED = Map.of("user", "postgres", "password", "x");

  @Test
  void dremioConnectEndsAtTheLicenceCheckAndItsSqlRunsBehindIt() throws Exception {
    PgTestTables.createTrades();
    try (VallarelApplication application = VallarelApplication.start()) {
      final GenericJdbcDatabaseApi api = (GenericJdbcDatabaseApi)
          ExternalDatabaseApiFactoryRegistry.get("Dremio").create(application.getDataManager());

      // CONNECTION_POOL_SIZE is not accepted by this provider, so the call fails while validating
      // options; getManager is still null afterwards, so validation runs before any configuration
      // is built.
      final var unknown = assertThrows(IllegalArgumentException.class,
          () -> api.connectToDatabase(URL, Map.of("CONNECTION_POOL_SIZE", "2"), REDACTED));
      assertTrue(unknown.getMessage().startsWith("Unknown DirectQuery option(s) [CONNECTION_POOL_SIZE]"));
      assertNull(api.getManager());

      // The value is an ISO-8601 duration: "PT20S" parses to 20 seconds, which getMaxQueryTimeout
      // must return below.
      final Map<String, String> options = Map.of("EXTERNAL_DATABASE_QUERY_TIMEOUT", "PT20S");
      final var refused = assertThrows(LicenseRuntimeException.class,
          () -> api.connectToDatabase(URL, options, REDACTED));
      assertEquals("Check that your license is correctly installed: DirectQuery needs a valid license.",
          refused.getMessage());
      // The refusal registers no database holder on the data manager.
      assertNull(application.getDataManager().getDatabaseHolder());
      // The configuration was built, on the provider's dialect, before the database was refused.
      final GenericJdbcConfiguration config = api.getManager().config();
      // Nothing else owns this configuration after the refused connect, so the outer finally
      // closes it whichever assertion fails.
      try {
        assertTrue(config.getDialect() instanceof SplitSqlDialectAdapter);
        assertEquals(Duration.ofSeconds(20), config.getMaxQueryTimeout());
        // The temporary manager has a configuration of its own, closed in the inner finally so its
        // connections do not outlive the listing check.
        final GenericJdbcManager temporary = api.createTemporaryDatabaseManager(URL, Map.of(), REDACTED);
        try {
          assertTrue(temporary.listTables().get("postgres").get(PgTestTables.SCHEMA).contains("trade"));
        } finally {
          temporary.config().close();
        }

        // Builds versions over the refused manager's configuration, with default settings and a
        // schema holding only the discovered trade table; the master head's runner then sends SQL
        // through the provider's dialect.
        final JdbcQueryRunner runner = PgTestTables.versions(config,
                GenericJdbcDatabaseSettings.defaults(),
                InternalSchemaDescription.builder()
                    .table(api.getManager().discoverTable(new SqlTableId(null, PgTestTables.SCHEMA, "trade")))
                    .build())
            .getMasterHead().getQueryRunner();
        // Keeps rows whose day is on or after 3 January 2024; the assertions expect exactly ids 2
        // and 4, on the 3rd and the 5th.
        final List<Object[]> fromThe3rd = runner.runListQuery(ListQuery.builder().baseTable("trade")
            .condition(BaseConditions.greaterOrEqual(FieldPath.of("day"), LocalDate.of(2024, 1, 3)))
            .fields(List.of(AliasedField.fromFieldName("id"), AliasedField.fromFieldName("day"))).build(), Map.of());
        // The database returns rows in no guaranteed order, so sorting by id makes the positional
        // assertions stable.
        fromThe3rd.sort(Comparator.comparing(r -> (Integer) r[0]));
        assertEquals(2, fromThe3rd.size());
        assertArrayEquals(new Object[] {2, LocalDate.of(2024, 1, 3)}, fromThe3rd.get(0));
        assertArrayEquals(new Object[] {4, LocalDate.of(2024, 1, 5)}, fromThe3rd.get(1));

        // Sums qty per desk with no condition; "qty.SUM" is the alias of the aggregate column.
        final List<Object[]> perDesk = runner.runAggregateQuery("trade", BaseConditions.TRUE, Map.of(),
            List.of(AliasedField.fromFieldName("desk")),
            List.of(new SqlAggregationSpec("qty.SUM", "SUM", List.of(FieldPath.of("qty")))));
        perDesk.sort(Comparator.comparing(r -> (String) r[0]));
        // The numeric class of a SUM result depends on the column type, so each sum is compared
        // through Number.longValue: desk A 30, desk B 5.
        assertEquals(List.of("A", 30L, "B", 5L), List.of(perDesk.get(0)[0], ((Number) perDesk.get(0)[1]).longValue(),
            perDesk.get(1)[0], ((Number) perDesk.get(1)[1]).longValue()));
      } finally {
        config.close();
      }
    }
  }
}
