package net.evrerel.client.core;

/** STAND-IN for the Snowflake JDBC driver (see {@code net.evrerel.client.api.datasource.SnowflakeDataSource}): the session a connection belongs to. */
public final class SFBaseSession {

  private final String serverUrl;
  private final HttpClientSettingsKey httpClientKey;

  public SFBaseSession(String serverUrl, HttpClientSettingsKey httpClientKey) {
    this.serverUrl = serverUrl;
    this.httpClientKey = httpClientKey;
  }

  public String getServerUrl() {
    return serverUrl;
  }

  public HttpClientSettingsKey getHttpClientKey() {
    return httpClientKey;
  }
}
