package com.ixdaro.database.clickhouse.api;

import com.clickhouse.client.api.ClientConfigProperties;
import com.clickhouse.client.api.enums.Protocol;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;

import lombok.Builder;
import lombok.Value;

/**
 * Connection properties of a ClickHouse server, used to build the ClickHouse client.
 *
 * <p>{@link #from(String)} reads them from a URL
 * {@code http[s]://host[:port][/database][?user=..&password=..&<client option>=<value>...]}, where a
 * client option is named by its {@link ClientConfigProperties} key (e.g. {@code compress}) or
 * constant name (e.g. {@code COMPRESS_SERVER_RESPONSE}).
 */
@Value
@Builder(toBuilder = true)
public class ClickhousePropertiesV2 {

  /** Default port of the HTTP interface. */
  public static final int DEFAULT_HTTP_PORT = 8123;

  /** Default port of the HTTPS interface. */
  public static final int DEFAULT_HTTPS_PORT = 8443;

  /** Default database. */
  public static final String DEFAULT_DATABASE = "default";

  /** Host name of the server. */
  String host;

  /** Protocol used to reach the server. */
  @Builder.Default Protocol protocol = Protocol.HTTP;

  /** Port of the server. */
  @Builder.Default int port = DEFAULT_HTTP_PORT;

  /** Whether the connection is secured (https). */
  boolean ssl;

  /** Database used by default. */
  @Builder.Default String database = DEFAULT_DATABASE;

  /** User name. */
  String userName;

  /** Password. */
  String password;

  /** Options given to the client. */
  @Builder.Default Map<ClientConfigProperties, String> clickhouseOptions = Map.of();

  /**
   * Reads the properties from a URL.
   *
   * @param url {@code http[s]://host[:port][/database][?user=..&password=..&option=value...]}
   * @return the properties
   * @throws URISyntaxException if the URL is malformed, is not http(s), has no host or names an
   *     unknown option
   */
  public static ClickhousePropertiesV2 from(final String url) throws URISyntaxException {
    final URI uri = new URI(url);
    final String scheme = uri.getScheme();
    if (scheme == null
        || !(scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))
        || uri.getHost() == null) {
      throw new URISyntaxException(url, "Expected http[s]://host[:port][/database][?options]");
    }
    final boolean ssl = scheme.equalsIgnoreCase("https");
    final String path = uri.getPath();
    final var builder =
        builder()
            .host(uri.getHost())
            .ssl(ssl)
            .port(uri.getPort() != -1 ? uri.getPort() : ssl ? DEFAULT_HTTPS_PORT : DEFAULT_HTTP_PORT)
            .database(path == null || path.length() <= 1 ? DEFAULT_DATABASE : path.substring(1));
    final Map<ClientConfigProperties, String> options = new EnumMap<>(ClientConfigProperties.class);
    if (uri.getRawQuery() != null) {
      for (final String pair : uri.getRawQuery().split("&")) {
        if (pair.isEmpty()) {
          continue;
        }
        final int eq = pair.indexOf('=');
        final String key = decode(eq < 0 ? pair : pair.substring(0, eq));
        final String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
        switch (key) {
          case "user" -> builder.userName(value);
          case "password" -> builder.password(value);
          default -> options.put(option(url, key), value);
        }
      }
    }
    return builder.clickhouseOptions(options).build();
  }

  private static ClientConfigProperties option(final String url, final String key)
      throws URISyntaxException {
    return Arrays.stream(ClientConfigProperties.values())
        .filter(p -> p.getKey().equals(key) || p.name().equals(key))
        .findFirst()
        .orElseThrow(() -> new URISyntaxException(url, "Unknown ClickHouse option " + key));
  }

  private static String decode(final String s) {
    return URLDecoder.decode(s, StandardCharsets.UTF_8);
  }
}
