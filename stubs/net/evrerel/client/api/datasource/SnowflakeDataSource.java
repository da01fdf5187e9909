package net.evrerel.client.api.datasource;

import java.sql.SQLException;
import java.util.Properties;

/**
 * STAND-IN for the Snowflake JDBC driver, which cannot be had here (it speaks HTTPS to the Snowflake
 * service). Its data source hands the connector's SQL on to a local PostgreSQL through the PostgreSQL
 * JDBC driver: the host and port of {@code jdbc:snowflake://HOST:PORT/?db=DB&schema=SCHEMA} are
 * PostgreSQL's, {@code db} its database, {@code schema} the current schema, {@code user} and
 * {@code password} its credentials. The other settings are kept and reported back (the session's
 * proxy settings), not acted on: there is no warehouse, authenticator or proxy in front of PostgreSQL.
 *
 * <p>Results are split into in-memory parts ({@link net.evrerel.client.api.resultset.SnowflakeResultSetSerializable});
 * {@code TIMESTAMP} columns are reported with Snowflake's type names ({@code TIMESTAMPNTZ},
 * {@code TIMESTAMPLTZ}); {@code ARRAY_AGG(x) WITHIN GROUP (ORDER BY y)} runs as PostgreSQL's
 * {@code ARRAY_AGG(x ORDER BY y)}; {@code IFF} is created by {@code snowflake-compat.sql}. Native
 * time travel ({@code AT(TIMESTAMP => ...)}, {@code LAST_ALTERED}) is not run.
 */
public interface SnowflakeDataSource extends javax.sql.DataSource {

  void setUrl(String url);

  void setWarehouse(String warehouse);

  void setPrivateKeyFile(String privateKeyFile, String password);

  void setPrivateKeyBase64(String privateKeyBase64, String password);

  /** @return the extra connection properties, handed to the connection as they are */
  Properties getProperties();

  void setUser(String user);

  void setPassword(String password);

  void setAuthenticator(String authenticator);

  void setEnableClientStoreTemporaryCredential(boolean enable);

  void setPasscodeInPassword(boolean passcodeInPassword);

  void setPasscode(String passcode);

  void setEnableClientRequestMfaToken(boolean enable);

  @Override
  void setLoginTimeout(int seconds) throws SQLException;

  void setDatabaseName(String databaseName);

  void setSchema(String schema);

  void setRole(String role);

  void setAccount(String account);

  void setTracing(String tracing);

  void setAllowUnderscoresInHost(boolean allow);

  void setDisableGcsDefaultCredentials(boolean disable);

  void setDisableSamlURLCheck(boolean disable);

  void setDisableSocksProxy(boolean disable);

  void setProxyHost(String proxyHost);

  void setProxyPort(int proxyPort);

  void setProxyUser(String proxyUser);

  void setProxyPassword(String proxyPassword);

  void setNonProxyHosts(String nonProxyHosts);

  void setProxyProtocol(String proxyProtocol);

  void setUseProxy(boolean useProxy);

  void setNetworkTimeout(int networkTimeout);

  void setQueryTimeout(int queryTimeout);

  void setApplication(String application);

  void setClientConfigFile(String clientConfigFile);

  void setEnablePatternSearch(boolean enable);

  void setEnablePutGet(boolean enable);

  void setArrowTreatDecimalAsInt(boolean treatAsInt);

  void setMaxHttpRetries(int maxHttpRetries);

  void setOcspFailOpen(boolean ocspFailOpen);

  void setPutGetMaxRetries(int maxRetries);

  void setStringsQuotedForColumnDef(boolean quoted);

  void setEnableDiagnostics(boolean enable);

  void setDiagnosticsAllowlistFile(String file);
}
