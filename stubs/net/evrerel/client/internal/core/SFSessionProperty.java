package net.evrerel.client.internal.core;

/** STAND-IN for the Snowflake JDBC driver (see {@code net.evrerel.client.api.datasource.SnowflakeDataSource}): the session properties and their connection-property keys. */
public enum SFSessionProperty {
  APPLICATION("application"),
  PRIVATE_KEY_FILE("private_key_file"),
  PRIVATE_KEY_PWD("private_key_pwd"),
  PRIVATE_KEY_BASE64("private_key_base64"),
  USER("user"),
  PASSWORD("password"),
  AUTHENTICATOR("authenticator"),
  ENABLE_CLIENT_STORE_TEMPORARY_CREDENTIAL("clientStoreTemporaryCredential"),
  PASSCODE_IN_PASSWORD("passcodeInPassword"),
  PASSCODE("passcode"),
  ENABLE_CLIENT_REQUEST_MFA_TOKEN("clientRequestMfaToken"),
  LOGIN_TIMEOUT("loginTimeout"),
  DATABASE("database"),
  SCHEMA("schema"),
  WAREHOUSE("warehouse"),
  ROLE("role"),
  ACCOUNT("account"),
  TRACING("tracing"),
  ALLOW_UNDERSCORES_IN_HOST("allowUnderscoresInHost"),
  DISABLE_GCS_DEFAULT_CREDENTIALS("disableGcsDefaultCredentials"),
  DISABLE_SAML_URL_CHECK("disableSamlURLCheck"),
  DISABLE_SOCKS_PROXY("disableSocksProxy"),
  PROXY_HOST("proxyHost"),
  PROXY_PORT("proxyPort"),
  PROXY_USER("proxyUser"),
  PROXY_PASSWORD("proxyPassword"),
  NON_PROXY_HOSTS("nonProxyHosts"),
  PROXY_PROTOCOL("proxyProtocol"),
  USE_PROXY("useProxy"),
  NETWORK_TIMEOUT("networkTimeout"),
  QUERY_TIMEOUT("queryTimeout"),
  CLIENT_CONFIG_FILE("client_config_file"),
  ENABLE_PATTERN_SEARCH("enablePatternSearch"),
  ENABLE_PUT_GET("enablePutGet"),
  JDBC_ARROW_TREAT_DECIMAL_AS_INT("JDBC_ARROW_TREAT_DECIMAL_AS_INT"),
  MAX_HTTP_RETRIES("maxHttpRetries"),
  OCSP_FAIL_OPEN("ocspFailOpen"),
  PUT_GET_MAX_RETRIES("putGetMaxRetries"),
  STRINGS_QUOTED("stringsQuotedForColumnDef"),
  ENABLE_DIAGNOSTICS("ENABLE_DIAGNOSTICS"),
  DIAGNOSTICS_ALLOWLIST_FILE("DIAGNOSTICS_ALLOWLIST_FILE");

  private final String propertyKey;

  SFSessionProperty(String propertyKey) {
    this.propertyKey = propertyKey;
  }

  public String getPropertyKey() {
    return propertyKey;
  }
}
