package net.evrerel.client.api.datasource;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.logging.Logger;

import net.evrerel.client.core.HttpClientSettingsKey;
import net.evrerel.client.core.SFBaseSession;
import net.evrerel.client.internal.jdbc.SnowflakeConnectString;
import net.evrerel.client.jdbc.StandInJdbc;

/**
 * STAND-IN for the Snowflake JDBC driver (see {@link SnowflakeDataSource}): the data source, backed by
 * the local PostgreSQL that the connection string's host and port name.
 */
final class PostgresSnowflakeDataSource implements SnowflakeDataSource {

  private final Properties properties = new Properties();
  /** The settings that have no meaning in front of PostgreSQL, kept as they were given. */
  private final Map<String, Object> settings = new HashMap<>();
  private String url;
  private String user;
  private String password;
  private String databaseName;
  private String schema;
  private int loginTimeout;

  @Override
  public Connection getConnection() throws SQLException {
    return getConnection(user, password);
  }

  @Override
  public Connection getConnection(String username, String pwd) throws SQLException {
    final SnowflakeConnectString connectString = SnowflakeConnectString.parse(url, properties);
    if (!connectString.isValid()) {
      throw new SQLException("Invalid Snowflake connection string: " + url);
    }
    final Map<String, Object> parameters = connectString.getParameters();
    final String database = databaseName != null ? databaseName : String.valueOf(parameters.getOrDefault("db", parameters.get("database")));
    final String currentSchema = schema != null ? schema : (String) parameters.get("schema");
    final Properties connectionProperties = new Properties();
    connectionProperties.setProperty("user", username != null ? username : String.valueOf(parameters.get("user")));
    final Object pass = pwd != null ? pwd : parameters.get("password");
    if (pass != null) {
      connectionProperties.setProperty("password", pass.toString());
    }
    if (currentSchema != null) {
      connectionProperties.setProperty("currentSchema", currentSchema);
    }
    if (loginTimeout > 0) {
      connectionProperties.setProperty("loginTimeout", Integer.toString(loginTimeout));
    }
    final Connection connection = DriverManager.getConnection(
        "jdbc:postgresql://" + connectString.getHost() + ":" + connectString.getPort() + "/" + database, connectionProperties);
    return StandInJdbc.wrap(connection, new SFBaseSession(url, new HttpClientSettingsKey(
        Boolean.TRUE.equals(settings.get("useProxy")), text("proxyHost"),
        settings.get("proxyPort") instanceof Integer port ? port : 0, text("proxyUser"), text("proxyPassword"),
        text("nonProxyHosts"), text("proxyProtocol"))));
  }

  private String text(String setting) {
    return Objects.toString(settings.get(setting), "");
  }

  @Override
  public void setUrl(String url) {
    this.url = url;
  }

  @Override
  public Properties getProperties() {
    return properties;
  }

  @Override
  public void setUser(String user) {
    this.user = user;
  }

  @Override
  public void setPassword(String password) {
    this.password = password;
  }

  @Override
  public void setDatabaseName(String databaseName) {
    this.databaseName = databaseName;
  }

  @Override
  public void setSchema(String schema) {
    this.schema = schema;
  }

  @Override
  public void setLoginTimeout(int seconds) {
    this.loginTimeout = seconds;
  }

  @Override
  public int getLoginTimeout() {
    return loginTimeout;
  }

  @Override
  public void setWarehouse(String warehouse) {
    settings.put("warehouse", warehouse);
  }

  @Override
  public void setPrivateKeyFile(String privateKeyFile, String pwd) {
    settings.put("privateKeyFile", privateKeyFile);
  }

  @Override
  public void setPrivateKeyBase64(String privateKeyBase64, String pwd) {
    settings.put("privateKeyBase64", privateKeyBase64);
  }

  @Override
  public void setAuthenticator(String authenticator) {
    settings.put("authenticator", authenticator);
  }

  @Override
  public void setEnableClientStoreTemporaryCredential(boolean enable) {
    settings.put("clientStoreTemporaryCredential", enable);
  }

  @Override
  public void setPasscodeInPassword(boolean passcodeInPassword) {
    settings.put("passcodeInPassword", passcodeInPassword);
  }

  @Override
  public void setPasscode(String passcode) {
    settings.put("passcode", passcode);
  }

  @Override
  public void setEnableClientRequestMfaToken(boolean enable) {
    settings.put("clientRequestMfaToken", enable);
  }

  @Override
  public void setRole(String role) {
    settings.put("role", role);
  }

  @Override
  public void setAccount(String account) {
    settings.put("account", account);
  }

  @Override
  public void setTracing(String tracing) {
    settings.put("tracing", tracing);
  }

  @Override
  public void setAllowUnderscoresInHost(boolean allow) {
    settings.put("allowUnderscoresInHost", allow);
  }

  @Override
  public void setDisableGcsDefaultCredentials(boolean disable) {
    settings.put("disableGcsDefaultCredentials", disable);
  }

  @Override
  public void setDisableSamlURLCheck(boolean disable) {
    settings.put("disableSamlURLCheck", disable);
  }

  @Override
  public void setDisableSocksProxy(boolean disable) {
    settings.put("disableSocksProxy", disable);
  }

  @Override
  public void setProxyHost(String proxyHost) {
    settings.put("proxyHost", proxyHost);
  }

  @Override
  public void setProxyPort(int proxyPort) {
    settings.put("proxyPort", proxyPort);
  }

  @Override
  public void setProxyUser(String proxyUser) {
    settings.put("proxyUser", proxyUser);
  }

  @Override
  public void setProxyPassword(String proxyPassword) {
    settings.put("proxyPassword", proxyPassword);
  }

  @Override
  public void setNonProxyHosts(String nonProxyHosts) {
    settings.put("nonProxyHosts", nonProxyHosts);
  }

  @Override
  public void setProxyProtocol(String proxyProtocol) {
    settings.put("proxyProtocol", proxyProtocol);
  }

  @Override
  public void setUseProxy(boolean useProxy) {
    settings.put("useProxy", useProxy);
  }

  @Override
  public void setNetworkTimeout(int networkTimeout) {
    settings.put("networkTimeout", networkTimeout);
  }

  @Override
  public void setQueryTimeout(int queryTimeout) {
    settings.put("queryTimeout", queryTimeout);
  }

  @Override
  public void setApplication(String application) {
    settings.put("application", application);
  }

  @Override
  public void setClientConfigFile(String clientConfigFile) {
    settings.put("clientConfigFile", clientConfigFile);
  }

  @Override
  public void setEnablePatternSearch(boolean enable) {
    settings.put("enablePatternSearch", enable);
  }

  @Override
  public void setEnablePutGet(boolean enable) {
    settings.put("enablePutGet", enable);
  }

  @Override
  public void setArrowTreatDecimalAsInt(boolean treatAsInt) {
    settings.put("arrowTreatDecimalAsInt", treatAsInt);
  }

  @Override
  public void setMaxHttpRetries(int maxHttpRetries) {
    settings.put("maxHttpRetries", maxHttpRetries);
  }

  @Override
  public void setOcspFailOpen(boolean ocspFailOpen) {
    settings.put("ocspFailOpen", ocspFailOpen);
  }

  @Override
  public void setPutGetMaxRetries(int maxRetries) {
    settings.put("putGetMaxRetries", maxRetries);
  }

  @Override
  public void setStringsQuotedForColumnDef(boolean quoted) {
    settings.put("stringsQuotedForColumnDef", quoted);
  }

  @Override
  public void setEnableDiagnostics(boolean enable) {
    settings.put("enableDiagnostics", enable);
  }

  @Override
  public void setDiagnosticsAllowlistFile(String file) {
    settings.put("diagnosticsAllowlistFile", file);
  }

  @Override
  public PrintWriter getLogWriter() {
    return null;
  }

  @Override
  public void setLogWriter(PrintWriter out) {
    // no driver log here
  }

  @Override
  public Logger getParentLogger() throws SQLFeatureNotSupportedException {
    throw new SQLFeatureNotSupportedException();
  }

  @Override
  public <T> T unwrap(Class<T> iface) throws SQLException {
    if (iface.isInstance(this)) {
      return iface.cast(this);
    }
    throw new SQLException("Not a wrapper of " + iface);
  }

  @Override
  public boolean isWrapperFor(Class<?> iface) {
    return iface.isInstance(this);
  }
}
