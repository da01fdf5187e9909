package com.ixdaro.vallarel.directquery.bigquery.private_;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixdaro.database.sql.api.schema.SqlTableId;
import com.ixdaro.lic.licensing.api.LicenseRuntimeException;
import com.ixdaro.tech.core.api.exceptions.service.BadArgumentException;
import com.ixdaro.vallarel.application.internal.DataManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.bigquery.BigqueryServiceStandIn;

/** Connecting the BigQuery API (as its plugin's factory builds it) to the stand-in service. */
class BigqueryDatabaseApiTest {

  private static final String JDBC = "jdbc:mariadb://127.0.0.1:3306/?user=dq&password=dq";

  @Test
  void missingCredentialsFileIsRefused() {
    final DataManager dataManager = new DataManager();
    final var e = assertThrows(BadArgumentException.class, () -> new BigqueryDatabaseApi(dataManager)
        .connectToDatabase("/nonexistent/credentials.json", Map.of(), Map.of()));
    assertEquals("Cannot connect to BigQuery using /nonexistent/credentials.json", e.getMessage());
    assertNull(dataManager.getDatabaseHolder());
  }

  /** @return a service account credentials file of project {@code standin}, with a new key */
  private static Path credentials(final Path dir) throws Exception {
    final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048);
    final String key = "-----BEGIN PRIVATE KEY-----\\n" + Base64.getEncoder()
        .encodeToString(generator.generateKeyPair().getPrivate().getEncoded()) + "\\n-----END PRIVATE KEY-----\\n";
    return Files.writeString(dir.resolve("credentials.json"), "{\"type\": \"service_account\", \"project_id\": \"standin\","
        + " \"private_key_id\": \"1\", \"private_key\": \"" + key + "\", \"client_email\": \"dq@standin.iam.gserviceaccount.com\","
        + " \"client_id\": \"1\", \"token_uri\": \"http://127.0.0.1:9/token\"}");
  }

  @Test
  void connectEndsAtTheDirectQueryLicenceCheckAndATemporaryManagerLists(@TempDir final Path dir) throws Exception {
    try (Connection c = DriverManager.getConnection(JDBC); Statement s = c.createStatement()) {
      s.execute("CREATE DATABASE IF NOT EXISTS bq_api");
      s.execute("CREATE TABLE IF NOT EXISTS bq_api.sale (id INT NOT NULL, amount DOUBLE)");
    }
    final String file = credentials(dir).toString();
    final DataManager dataManager = new DataManager();
    final BigqueryDatabaseApi api = new BigqueryDatabaseApi(dataManager);
    try (BigqueryServiceStandIn service = new BigqueryServiceStandIn(0, 0, JDBC)) {
      System.setProperty(BigqueryManager.HOST_PROPERTY, service.getRestHost());
      final var e = assertThrows(LicenseRuntimeException.class, () -> api.connectToDatabase(file, Map.of(), Map.of()));
      assertTrue(e.getMessage().contains("DirectQuery needs a valid license"), e.getMessage());
      assertNull(dataManager.getDatabaseHolder());
      // The configuration was built on the stand-in before the database was refused.
      assertEquals(service.getRestHost(), api.getManager().config().getBigquery().getOptions().getHost());

      final BigqueryManager manager = api.createTemporaryDatabaseManager(file, Map.of(), Map.of());
      assertEquals(List.of("sale"), manager.listTables().get("standin").get("bq_api"));
      assertEquals(2, manager.discoverTable(new SqlTableId("standin", "bq_api", "sale")).getFields().size());
    } finally {
      System.clearProperty(BigqueryManager.HOST_PROPERTY);
    }
  }
}
