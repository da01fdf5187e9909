package com.ixdaro.vallarel.application.private_.sql;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixdaro.lic.licensing.api.LicenseRuntimeException;
import com.ixdaro.vallarel.application.api.directquery.impl.ExternalDatabaseApiFactoryRegistry;
import com.ixdaro.vallarel.application.internal.DataManager;
import com.ixdaro.vallarel.application.internal.VallarelApplication;
import com.ixdaro.vallarel.directquery.redshift.private_.RedshiftManager;
import com.ixdaro.vallarel.directquery.redshift.private_.RegistryContributions;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.redshift.RedshiftWireProxy;

/**
 * The DirectQuery host's connection life cycle, through the Redshift connector and a local PostgreSQL. A connect
 * ends at the DirectQuery licence check, so no holder is installed, replaced or stopped here.
 */
class ASqlDatabaseApiTest {

  private static final Map<String, String> OPTIONS = Map.of("CONNECTION_POOL_SIZE", "2");
  private static final Map<String, String> REDACTED = Map.of("user", "postgres", "password", "x");

  private static RedshiftWireProxy proxy;
  private static String url;

  @BeforeAll
  static void startProxy() throws Exception {
    proxy = new RedshiftWireProxy(0, "127.0.0.1", 5432);
    url = "jdbc:redshift://127.0.0.1:" + proxy.getPort() + "/postgres?ssl=false";
  }

  @AfterAll
  static void stopProxy() throws Exception {
    proxy.close();
  }

  @SuppressWarnings("unchecked")
  private static ASqlDatabaseApi<RedshiftManager> redshift(final DataManager dataManager) {
    return (ASqlDatabaseApi<RedshiftManager>)
        ExternalDatabaseApiFactoryRegistry.get("REDSHIFT").create(dataManager);
  }

  @Test
  void aConnectEndsAtTheLicenceCheckAndATemporaryManagerLeavesItsManagerInPlace() {
    try (VallarelApplication app = VallarelApplication.start(List.of(new RegistryContributions()))) {
      final ASqlDatabaseApi<RedshiftManager> api = redshift(app.getDataManager());
      assertThrows(LicenseRuntimeException.class, () -> api.connectToDatabase(url, OPTIONS, REDACTED));
      assertNull(app.getDataManager().getDatabaseHolder());
      final RedshiftManager manager = api.getManager();
      api.createTemporaryDatabaseManager(url, OPTIONS, REDACTED).config().close();
      assertSame(manager, api.getManager());
      manager.config().close();
    }
  }

  @Test
  void anUnknownOptionIsRefusedBeforeAnyManagerIsBuilt() {
    VallarelApplication.start(List.of(new RegistryContributions()));
    final DataManager dataManager = new DataManager();
    final ASqlDatabaseApi<RedshiftManager> api = redshift(dataManager);
    final IllegalArgumentException e =
        assertThrows(
            IllegalArgumentException.class,
            () -> api.connectToDatabase(url, Map.of("CONNECTION_POOL_SIZE", "2", "WAREHOUSE", "w"), REDACTED));
    assertTrue(e.getMessage().startsWith("Unknown DirectQuery option(s) [WAREHOUSE]"), e.getMessage());
    assertNull(api.getManager());
    assertNull(dataManager.getDatabaseHolder());
  }
}
