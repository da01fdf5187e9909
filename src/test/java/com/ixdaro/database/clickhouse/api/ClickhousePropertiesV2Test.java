/*
 * Checks ClickhousePropertiesV2.from. A URL's scheme, host, port, path, user, password and query
 * options become the host, port, ssl flag, database, credentials and client options. A URL with no
 * port or path falls back to defaults. An unknown option or a tcp scheme raises
 * URISyntaxException.
 */
package com.ixdaro.database.clickhouse.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.clickhouse.client.api.ClientConfigProperties;

import java.net.URISyntaxException;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ClickhousePropertiesV2Test {

  @Test
  void urlGivesEndpointCredentialsAndClientOptions() throws Exception {
    // The https scheme gives ssl true, and %26 in the password decodes to &. The option compress
    // maps to COMPRESS_SERVER_RESPONSE, and SOCKET_OPERATION_TIMEOUT is kept under its own name.
    final var secured = ClickhousePropertiesV2.from(
        "https://ch.example:9440/sales?user=bob&password=p%26w&compress=false&SOCKET_OPERATION_TIMEOUT=5000");
    assertEquals(ClickhousePropertiesV2.builder().host("ch.example").port(9440).ssl(true).database("sales")
        .userName("bob").password("p&w").clickhouseOptions(Map.of(
            ClientConfigProperties.COMPRESS_SERVER_RESPONSE, "false",
            ClientConfigProperties.SOCKET_OPERATION_TIMEOUT, "5000")).build(), secured);
    // With no port and no path, the port is DEFAULT_HTTP_PORT and the database is "default".
    final var plain = ClickhousePropertiesV2.from("http://localhost");
    assertEquals(ClickhousePropertiesV2.DEFAULT_HTTP_PORT, plain.getPort());
    assertEquals("default", plain.getDatabase());
  }

  @Test
  void unknownOptionAndOtherSchemesAreRefused() {
    final var e = assertThrows(URISyntaxException.class,
        () -> ClickhousePropertiesV2.from("http://localhost/db?colour=blue"));
    // The message names the key that was refused.
    assertTrue(e.getMessage().contains("Unknown ClickHouse option colour"), e.getMessage());
    assertThrows(URISyntaxException.class, () -> ClickhousePropertiesV2.from("tcp://localhost:9000"));
  }
}
