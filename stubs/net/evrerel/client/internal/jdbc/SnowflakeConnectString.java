package net.evrerel.client.internal.jdbc;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/** STAND-IN for the Snowflake JDBC driver (see {@code net.evrerel.client.api.datasource.SnowflakeDataSource}): a parsed connection string {@code jdbc:snowflake://HOST[:PORT]/?key=value&...}. */
public final class SnowflakeConnectString {

  static final String PREFIX = "jdbc:snowflake://";

  private final String host;
  private final int port;
  private final Map<String, Object> parameters;

  private SnowflakeConnectString(String host, int port, Map<String, Object> parameters) {
    this.host = host;
    this.port = port;
    this.parameters = parameters;
  }

  /**
   * Parses the URL; the properties are added to its parameters and win over them. An unreadable URL
   * gives a connect string that is not {@linkplain #isValid() valid}.
   */
  public static SnowflakeConnectString parse(String url, Properties properties) {
    final Map<String, Object> parameters = new LinkedHashMap<>();
    if (url == null || !url.startsWith(PREFIX)) {
      return new SnowflakeConnectString(null, -1, parameters);
    }
    final String rest = url.substring(PREFIX.length());
    final int query = rest.indexOf('?');
    final String authority = (query < 0 ? rest : rest.substring(0, query)).split("/", 2)[0];
    if (query >= 0) {
      for (String pair : rest.substring(query + 1).split("&")) {
        final int eq = pair.indexOf('=');
        if (eq > 0) {
          parameters.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
              URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
      }
    }
    properties.forEach((k, v) -> parameters.put(k.toString(), v));
    final int colon = authority.lastIndexOf(':');
    try {
      return colon < 0
          ? new SnowflakeConnectString(authority, 443, parameters)
          : new SnowflakeConnectString(authority.substring(0, colon), Integer.parseInt(authority.substring(colon + 1)), parameters);
    } catch (NumberFormatException e) {
      return new SnowflakeConnectString(null, -1, parameters);
    }
  }

  public boolean isValid() {
    return host != null && !host.isEmpty();
  }

  public String getHost() {
    return host;
  }

  public int getPort() {
    return port;
  }

  public Map<String, Object> getParameters() {
    return parameters;
  }

  @Override
  public String toString() {
    return PREFIX + host + ":" + port + "/" + parameters.keySet();
  }
}
