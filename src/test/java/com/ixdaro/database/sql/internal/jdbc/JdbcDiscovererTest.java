/*
 * Checks that the JDBC discoverer finds the trade table that PgTestTables recreates. It also
 * checks that the discoverer describes the table's key, column order, content types and
 * nullability as the DDL declares them, and that it refuses a table that does not exist. Both
 * tests share one configuration, opened in setUp and closed in tearDown.
 */
package com.ixdaro.database.sql.internal.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixdaro.database.api.settings.DiscovererSettings;
import com.ixdaro.database.sql.api.schema.SqlTableId;
import com.ixdaro.database.sql.internal.jdbc.connection.GenericJdbcConfiguration;
import com.ixdaro.database.sql.internal.query.ISqlDialect;
import com.ixdaro.database.sql.internal.schema.descriptions.AInternalFieldDescription;
import com.ixdaro.database.sql.internal.schema.descriptions.InternalFieldDescription;
import com.ixdaro.database.sql.internal.schema.descriptions.InternalTableDescription;
import com.ixdaro.tech.chunks.api.types.ContentType;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class JdbcDiscovererTest {

  private static GenericJdbcConfiguration config;

  @BeforeAll
  static void setUp() throws Exception {
    // The table is recreated first, so the configuration sees the columns as declared.
    PgTestTables.createTrades();
    config = PgTestTables.configuration(new ISqlDialect() {});
  }

  @AfterAll
  static void tearDown() {
    config.close();
  }

  @Test
  void listsAndDescribesTable() {
    final SqlTableId id = new SqlTableId(null, PgTestTables.SCHEMA, "trade");
    // Only looks for trade in the test schema among all listed tables, since the database may hold
    // others.
    assertTrue(JdbcDiscoverer.listTables(config).stream()
        .anyMatch(t -> PgTestTables.SCHEMA.equals(t.getSchemaName()) && t.getTableName().equals("trade")));

    final InternalTableDescription table =
        new JdbcDiscoverer(config, DiscovererSettings.defaults()).fromTableId(id);
    assertEquals("trade", table.getLocalName());
    // The key comes from the PRIMARY KEY on id.
    assertEquals(List.of("id"), table.getKeyFields());
    final Map<String, AInternalFieldDescription> fields = table.getFields().stream()
        .collect(Collectors.toMap(AInternalFieldDescription::getLocalName, f -> f));
    // Fields keep the column order of the CREATE TABLE statement.
    assertEquals(List.of("id", "desk", "qty", "price", "day", "ts", "ver"),
        table.getFields().stream().map(AInternalFieldDescription::getLocalName).toList());
    assertEquals(ContentType.STRING, fields.get("desk").getType().getContentType());
    // desk is NOT NULL, so both its type and its external field are non-nullable; qty has no such
    // constraint and stays nullable.
    assertFalse(fields.get("desk").getType().isNullable());
    assertFalse(((InternalFieldDescription) fields.get("desk")).isExternalFieldNullable());
    assertEquals(ContentType.INTEGER, fields.get("qty").getType().getContentType());
    assertTrue(fields.get("qty").getType().isNullable());
    assertEquals(ContentType.DOUBLE, fields.get("price").getType().getContentType());
    // BIGINT maps to LONG, as INT maps to INTEGER and DOUBLE PRECISION to DOUBLE; a DATE column
    // gives LocalDate values.
    assertEquals(ContentType.LONG, fields.get("ver").getType().getContentType());
    assertEquals(LocalDate.class, fields.get("day").getType().getDataClass());
  }

  @Test
  void unknownTableIsRefused() {
    final JdbcDiscoverer discoverer = new JdbcDiscoverer(config, DiscovererSettings.defaults());
    final var e = assertThrows(IllegalArgumentException.class,
        () -> discoverer.fromTableId(new SqlTableId(null, PgTestTables.SCHEMA, "no_such")));
    // Only part of the message text is checked, not its full wording.
    assertTrue(e.getMessage().contains("does not exist"));
  }
}
