package com.ixdaro.vallarel.application.private_.sql;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixdaro.database.redshift.internal.config.RedshiftConfiguration;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.vallarel.application.api.directquery.impl.ExternalDatabaseApiFactoryRegistry;
import com.ixdaro.vallarel.application.internal.DataManager;
import com.ixdaro.vallarel.application.internal.VallarelApplication;
import com.ixdaro.vallarel.application.private_.directquery.ASqlCompositeDatabaseHolder;
import com.ixdaro.vallarel.directquery.redshift.private_.RedshiftManager;
import com.ixdaro.vallarel.directquery.redshift.private_.RegistryContributions;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.redshift.RedshiftWireProxy;

/** The DirectQuery host's connection life cycle, through the Redshift connector and a local PostgreSQL. */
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
  void aSecondConnectStopsTheFirstAndStoppingTheApplicationStopsTheLast() throws Exception {
    final ASqlCompositeDatabaseHolder second;
    final RedshiftConfiguration secondConfig;
    try (VallarelApplication app = VallarelApplication.start(List.of(new RegistryContributions()))) {
      final DataManager dataManager = app.getDataManager();
      final ASqlDatabaseApi<RedshiftManager> api = redshift(dataManager);

      api.connectToDatabase(url, OPTIONS, REDACTED);
      final ASqlCompositeDatabaseHolder first = (ASqlCompositeDatabaseHolder) dataManager.getDatabaseHolder();
      final RedshiftConfiguration firstConfig = api.getManager().config();
      assertNotNull(first.getExternalDatabase());

      api.connectToDatabase(url, OPTIONS, REDACTED);
      second = (ASqlCompositeDatabaseHolder) dataManager.getDatabaseHolder();
      secondConfig = api.getManager().config();
      assertNotNull(second.getExternalDatabase());
      // The first holder is stopped: its database released, its configuration closed.
      assertNull(first.getExternalDatabase());
      assertThrows(IxdaRoRuntimeException.class, firstConfig::openConnection);
      secondConfig.openConnection().close();

      // A temporary manager leaves the live connection in place.
      api.createTemporaryDatabaseManager(url, OPTIONS, REDACTED).config().close();
      assertSame(second, dataManager.getDatabaseHolder());
    }
    assertNull(second.getExternalDatabase());
    assertThrows(IxdaRoRuntimeException.class, secondConfig::openConnection);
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
