package net.evrerel.client.core;

/** STAND-IN for the Snowflake JDBC driver (see {@code net.evrerel.client.api.datasource.SnowflakeDataSource}): the proxy settings of a session, as the data source was given them. */
public final class HttpClientSettingsKey {

  private final boolean useProxy;
  private final String proxyHost;
  private final int proxyPort;
  private final String proxyUser;
  private final String proxyPassword;
  private final String nonProxyHosts;
  private final String proxyProtocol;

  public HttpClientSettingsKey(boolean useProxy, String proxyHost, int proxyPort, String proxyUser,
      String proxyPassword, String nonProxyHosts, String proxyProtocol) {
    this.useProxy = useProxy;
    this.proxyHost = proxyHost;
    this.proxyPort = proxyPort;
    this.proxyUser = proxyUser;
    this.proxyPassword = proxyPassword;
    this.nonProxyHosts = nonProxyHosts;
    this.proxyProtocol = proxyProtocol;
  }

  public boolean usesProxy() {
    return useProxy;
  }

  public String getProxyHost() {
    return proxyHost;
  }

  public int getProxyPort() {
    return proxyPort;
  }

  public String getProxyUser() {
    return proxyUser;
  }

  public String getProxyPassword() {
    return proxyPassword;
  }

  public String getNonProxyHosts() {
    return nonProxyHosts;
  }

  public String getProxyProtocol() {
    return proxyProtocol;
  }
}
