package com.ixdaro.database.sql.internal.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixdaro.database.api.conditions.BaseConditions;
import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.query.ListQuery;
import com.ixdaro.database.api.settings.DiscovererSettings;
import com.ixdaro.database.internal.setting.CreationContext;
import com.ixdaro.database.jdbc.api.GenericJdbcDatabaseSettings;
import com.ixdaro.database.sql.api.schema.EmulatedTimeTravelDescription;
import com.ixdaro.database.sql.api.schema.SqlTableId;
import com.ixdaro.database.sql.internal.jdbc.connection.GenericJdbcConfiguration;
import com.ixdaro.database.sql.internal.query.ISqlDialect;
import com.ixdaro.database.sql.internal.schema.descriptions.InternalSchemaDescription;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class EmulatedTimeTravelTest {

  private static int count(final JdbcDataVersion version) {
    final ListQuery all = ListQuery.builder().baseTable("trade")
        .condition(BaseConditions.TRUE).fields(List.of(AliasedField.fromFieldName("id"))).build();
    return version.getQueryRunner().runListQuery(all, Map.of()).size();
  }

  @Test
  void versionReadsRowsUpToItsTableVersion() throws Exception {
    PgTestTables.createTrades();
    try (GenericJdbcConfiguration config = PgTestTables.configuration(new ISqlDialect() {})) {
      final var table = new JdbcDiscoverer(config, DiscovererSettings.defaults())
          .fromTableId(new SqlTableId(null, PgTestTables.SCHEMA, "trade"));
      final GenericJdbcDatabaseSettings settings = GenericJdbcDatabaseSettings.builder()
          .emulatedTimeTravelDescription(
              EmulatedTimeTravelDescription.builder().versionField("trade", "ver").build())
          .build();
      final JdbcDatabase database = new JdbcDatabase(config, settings,
          InternalSchemaDescription.builder().table(table).build(), CreationContext.builder().build());
      final JdbcDataVersion first = database.getVersionAccessor().getMasterHead();

      PgTestTables.execute("INSERT INTO " + PgTestTables.SCHEMA + ".trade VALUES"
          + " (5, 'C', 1, 1.0, NULL, NULL, 4)");
      assertEquals(4, count(first));

      database.refresh();
      final JdbcDataVersion second = database.getVersionAccessor().getMasterHead();
      assertEquals(5, count(second));
      assertEquals(4, count(first));
    }
  }
}
