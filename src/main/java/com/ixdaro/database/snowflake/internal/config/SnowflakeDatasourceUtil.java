/*
 * Turns a Snowflake connection string plus extra JDBC properties into a configured
 * SnowflakeDataSource. The string is parsed together with the properties, and the resulting
 * parameters go into a case-insensitive map. Private key parameters are taken out first and
 * applied as a key file or base64 key with their optional password. Each remaining parameter is
 * then applied through its SFSessionProperty setter, or stored in the datasource's property map
 * when no setter or constant matches. A warehouse override, if given, is applied last.
 */
package com.ixdaro.database.snowflake.internal.config;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import net.snowflake.client.api.datasource.SnowflakeDataSource;
import net.snowflake.client.api.datasource.SnowflakeDataSourceFactory;
import net.snowflake.client.internal.core.SFSessionProperty;
import net.snowflake.client.internal.jdbc.SnowflakeConnectString;

import org.jspecify.annotations.Nullable;

/**
 * Utility class to create {@link javax.sql.DataSource} to connect to Snowflake.
 *
 */
public final class SnowflakeDatasourceUtil {

  private SnowflakeDatasourceUtil() {
    // prevent instantiation
  }

  /**
   * Builds the {@link SnowflakeDataSource} to use to connect to the database.
   *
   * @param connectionString The connection string to the database
   * @param properties The properties to use along with any Snowflake property specified in the
   *     connection string
   * @param overridingWarehouse Overriding warehouse
   * @return The datasource
   */
  public static SnowflakeDataSource createDataSource(
      final String connectionString,
      final Properties properties,
      final @Nullable String overridingWarehouse) {
    final SnowflakeDataSource datasource = SnowflakeDataSourceFactory.createDataSource();
    datasource.setUrl(connectionString);
    setupDataSourceProperties(datasource, connectionString, properties);
    // Applied after setupDataSourceProperties so it replaces any WAREHOUSE from the string or
    // properties; for example, a string with warehouse A and override B leaves B.
    if (overridingWarehouse != null) {
      datasource.setWarehouse(overridingWarehouse);
    }
    return datasource;
  }

  /**
   * Configures the properties of the datasource to work with the provided connection string.
   *
   * @param datasource The datasource to configure
   * @param connectionString The connection string to the database
   * @param properties Additional JDBC properties to pass to the connection
   */
  public static void setupDataSourceProperties(
      final SnowflakeDataSource datasource,
      final String connectionString,
      final Properties properties) {
    final var connectionStringDecoded =
        SnowflakeConnectString.parse(connectionString, properties);
    // An unparseable string fails with an IxdaRoRuntimeException before any parsed parameter is
    // applied.
    if (!connectionStringDecoded.isValid()) {
      throw new IxdaRoRuntimeException(
          "Connection string to Snowflake is invalid. Unable to parse.");
    }

    // The case-insensitive order lets lookups by property key, such as the private key checks,
    // match parameters regardless of their case.
    final var props = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
    props.putAll(connectionStringDecoded.getParameters());

    // Must run before addAllProperties: it removes the private key entries and their password from
    // props so the loop does not also store them.
    addPrivateKeyProperties(datasource, props);
    addAllProperties(datasource, props);
  }

  private static void addPrivateKeyProperties(
      SnowflakeDataSource datasource, Map<String, Object> props) {
    if (props.containsKey(SFSessionProperty.PRIVATE_KEY_FILE.getPropertyKey())) {
      // remove both reads and consumes the entry; a missing password is passed to the datasource
      // as null.
      final String privateKeyFile =
          props.remove(SFSessionProperty.PRIVATE_KEY_FILE.getPropertyKey()).toString();
      final Object pkPassword = props.remove(SFSessionProperty.PRIVATE_KEY_PWD.getPropertyKey());
      datasource.setPrivateKeyFile(privateKeyFile, pkPassword != null ? pkPassword.toString() : null);
    }
    if (props.containsKey(SFSessionProperty.PRIVATE_KEY_BASE64.getPropertyKey())) {
      String privateKeyBase64 =
          props.remove(SFSessionProperty.PRIVATE_KEY_BASE64.getPropertyKey()).toString();
      final Object pkPassword = props.remove(SFSessionProperty.PRIVATE_KEY_PWD.getPropertyKey());
      datasource.setPrivateKeyBase64(
          privateKeyBase64, pkPassword != null ? pkPassword.toString() : null);
    }
  }

  private static void addAllProperties(SnowflakeDataSource datasource, Map<String, Object> props) {
    for (final var entry : props.entrySet()) {
      final SFSessionProperty property = toProperty(entry.getKey());
      if (property == null) {
        // This is a property key which is not in SFSessionProperty
        datasource.getProperties().put(entry.getKey(), entry.getValue());
      } else {
        // Only SQLException from a setter is wrapped with the property name; conversion errors
        // such as NumberFormatException from getAsInt propagate unchanged.
        try {
          addProperty(datasource, property, entry.getValue());
        } catch (final SQLException e) {
          throw new IxdaRoRuntimeException(
              "Failed to create Snowflake datasource "
                  + "because the following property could not be set in the DataSource: "
                  + property,
              e);
        }
      }
    }
  }

  private static void addProperty(
      final SnowflakeDataSource datasource,
      final SFSessionProperty property,
      final Object value)
      throws SQLException {
    // String settings use value.toString(), numeric ones go through getAsInt and flags through
    // getAsBoolean, so values may arrive either typed or as text.
    switch (property) {
      case USER -> datasource.setUser(value.toString());
      case PASSWORD -> datasource.setPassword(value.toString());
      case AUTHENTICATOR -> datasource.setAuthenticator(value.toString());
      case ENABLE_CLIENT_STORE_TEMPORARY_CREDENTIAL ->
          datasource.setEnableClientStoreTemporaryCredential(getAsBoolean(value));
      case PASSCODE_IN_PASSWORD -> datasource.setPasscodeInPassword(getAsBoolean(value));
      case PASSCODE -> datasource.setPasscode(value.toString());
      case ENABLE_CLIENT_REQUEST_MFA_TOKEN ->
          datasource.setEnableClientRequestMfaToken(getAsBoolean(value));
      case LOGIN_TIMEOUT -> datasource.setLoginTimeout(getAsInt(value));
      case DATABASE -> datasource.setDatabaseName(value.toString());
      case SCHEMA -> datasource.setSchema(value.toString());
      case WAREHOUSE -> datasource.setWarehouse(value.toString());
      case ROLE -> datasource.setRole(value.toString());
      case ACCOUNT -> datasource.setAccount(value.toString());
      case TRACING -> datasource.setTracing(value.toString());
      case ALLOW_UNDERSCORES_IN_HOST ->
          datasource.setAllowUnderscoresInHost(getAsBoolean(value));
      case DISABLE_GCS_DEFAULT_CREDENTIALS ->
          datasource.setDisableGcsDefaultCredentials(getAsBoolean(value));
      case DISABLE_SAML_URL_CHECK -> datasource.setDisableSamlURLCheck(getAsBoolean(value));
      case DISABLE_SOCKS_PROXY -> datasource.setDisableSocksProxy(getAsBoolean(value));
      case PROXY_HOST -> datasource.setProxyHost(value.toString());
      case PROXY_PORT -> datasource.setProxyPort(getAsInt(value));
      case PROXY_USER -> datasource.setProxyUser(value.toString());
      case PROXY_PASSWORD -> datasource.setProxyPassword(value.toString());
      case NON_PROXY_HOSTS -> datasource.setNonProxyHosts(value.toString());
      case PROXY_PROTOCOL -> datasource.setProxyProtocol(value.toString());
      case USE_PROXY -> datasource.setUseProxy(getAsBoolean(value));
      case NETWORK_TIMEOUT -> datasource.setNetworkTimeout(getAsInt(value));
      case QUERY_TIMEOUT -> datasource.setQueryTimeout(getAsInt(value));
      case APPLICATION -> datasource.setApplication(value.toString());
      case CLIENT_CONFIG_FILE -> datasource.setClientConfigFile(value.toString());
      case ENABLE_PATTERN_SEARCH -> datasource.setEnablePatternSearch(getAsBoolean(value));
      case ENABLE_PUT_GET -> datasource.setEnablePutGet(getAsBoolean(value));
      case JDBC_ARROW_TREAT_DECIMAL_AS_INT ->
          datasource.setArrowTreatDecimalAsInt(getAsBoolean(value));
      case MAX_HTTP_RETRIES -> datasource.setMaxHttpRetries(getAsInt(value));
      case OCSP_FAIL_OPEN -> datasource.setOcspFailOpen(getAsBoolean(value));
      case PUT_GET_MAX_RETRIES -> datasource.setPutGetMaxRetries(getAsInt(value));
      case STRINGS_QUOTED ->
          datasource.setStringsQuotedForColumnDef(getAsBoolean(value));
      case ENABLE_DIAGNOSTICS -> datasource.setEnableDiagnostics(getAsBoolean(value));
      case DIAGNOSTICS_ALLOWLIST_FILE ->
          datasource.setDiagnosticsAllowlistFile(value.toString());
      // Constants without a dedicated setter are stored under the enum constant itself, not under
      // a string key as unknown keys are.
      default ->
        // For any SFSessionProperty missing in datasource
          datasource.getProperties().put(property, value);
    }
  }

  /**
   * Linear scan over all constants comparing property keys ignoring case; returns null when
   * nothing matches, which sends the entry to the raw property map.
   */
  private static @Nullable SFSessionProperty toProperty(final String propertyKey) {
    for (final SFSessionProperty property : SFSessionProperty.values()) {
      if (property.getPropertyKey().equalsIgnoreCase(propertyKey)) {
        return property;
      }
    }
    return null;
  }

  private static int getAsInt(final Object value) {
    // For example, Integer 30 is returned as is, while the string "30" is parsed to 30; text that
    // is not a number throws NumberFormatException.
    if (value instanceof Integer i) {
      return i;
    }
    return Integer.parseInt(value.toString());
  }

  /**
   * null yields false; a Boolean is returned as is; any other value is true only if its text
   * equals "true" ignoring case, so "yes" or "1" gives false.
   */
  private static boolean getAsBoolean(final Object value) {
    if (value == null) {
      return false;
    }
    if (value instanceof Boolean b) {
      return b;
    }
    return Boolean.parseBoolean(value.toString());
  }
}
