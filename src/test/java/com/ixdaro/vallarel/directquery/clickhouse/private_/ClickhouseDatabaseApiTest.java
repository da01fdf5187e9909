package com.ixdaro.vallarel.directquery.clickhouse.private_;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixdaro.lic.licensing.api.LicenseRuntimeException;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.internal.version.SemanticVersion;
import com.ixdaro.vallarel.application.api.directquery.impl.ExternalDatabaseApiFactoryRegistry;
import com.ixdaro.vallarel.application.internal.VallarelApplication;

import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.clickhouse.ClickhouseServerStandIn;

/** ClickHouse DirectQuery from the start class, on the ClickHouse stand-in server. */
class ClickhouseDatabaseApiTest {

  private static VallarelApplication application;

  @BeforeAll
  static void setUp() {
    application = VallarelApplication.start();
  }

  @AfterAll
  static void tearDown() {
    application.close();
  }

  private static ClickhouseDatabaseApi api() {
    return (ClickhouseDatabaseApi) ExternalDatabaseApiFactoryRegistry
        .get(ClickhouseDatabaseApi.CLICKHOUSE_KEY).create(application.getDataManager());
  }

  @Test
  void malformedUrlIsRefused() {
    final var e = assertThrows(IxdaRoRuntimeException.class,
        () -> api().connectToDatabase("http://bad host:8123", Map.of(), Map.of("password", "")));
    assertEquals("Incorrect URL", e.getMessage());
    assertNull(application.getDataManager().getDatabaseHolder());
  }

  @Test
  void connectEndsAtTheDirectQueryLicenceCheck() throws Exception {
    final ClickhouseDatabaseApi api = api();
    try (ClickhouseServerStandIn server = new ClickhouseServerStandIn(0)) {
      final String url = "http://127.0.0.1:" + server.getPort() + "/default?user=default&compress=false";
      final var e = assertThrows(LicenseRuntimeException.class,
          () -> api.connectToDatabase(url, Map.of(), Map.of("password", "")));
      assertTrue(e.getMessage().contains("DirectQuery needs a valid license"), e.getMessage());
      // The configuration was built (server version checked) before the database was refused.
      assertEquals(0, api.getConfiguration().getServerVersion().compareTo(SemanticVersion.of("24.8.1.1")));
      assertNull(application.getDataManager().getDatabaseHolder());
      api.getConfiguration().close();
    }
  }
}
