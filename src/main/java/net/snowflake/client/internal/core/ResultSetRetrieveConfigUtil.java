/*
 * Derives the settings needed to fetch a Snowflake result set's data from an open JDBC result set.
 * It unwraps the driver's result set, reaches its session through SnowflakeSessionUtil, copies the
 * session's HTTP proxy settings under the driver's session property keys, and builds a retrieve
 * config from those properties and the session's server URL. A failed unwrap surfaces as an
 * unchecked runtime exception carrying the original SQLException.
 */
package net.snowflake.client.internal.core;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import net.snowflake.client.api.resultset.SnowflakeResultSetSerializable;
import net.snowflake.client.internal.api.implementation.resultset.SnowflakeSessionUtil;
import net.snowflake.client.internal.jdbc.SnowflakeResultSetV1;

public class ResultSetRetrieveConfigUtil {

  private ResultSetRetrieveConfigUtil() {}

  public static SnowflakeResultSetSerializable.ResultSetRetrieveConfig getConfig(ResultSet resultSet) {
    try {
      SnowflakeResultSetV1 snowflakeResultSet = resultSet.unwrap(SnowflakeResultSetV1.class);

      // Build the proxy properties from the session's own HTTP client settings
      SFBaseSession session = SnowflakeSessionUtil.getBaseSession(snowflakeResultSet);

      Properties props = new Properties();

      HttpClientSettingsKey httpClientKey = session.getHttpClientKey();

      // Properties stores only strings, so the boolean flag and the port are converted first; for
      // example, port 8080 is stored as "8080".
      props.setProperty(SFSessionProperty.USE_PROXY.getPropertyKey(), Boolean.toString(httpClientKey.usesProxy()));
      props.setProperty(SFSessionProperty.PROXY_HOST.getPropertyKey(), httpClientKey.getProxyHost());
      props.setProperty(SFSessionProperty.PROXY_PORT.getPropertyKey(), Integer.toString(httpClientKey.getProxyPort()));
      props.setProperty(SFSessionProperty.PROXY_USER.getPropertyKey(), httpClientKey.getProxyUser());
      props.setProperty(SFSessionProperty.PROXY_PASSWORD.getPropertyKey(), httpClientKey.getProxyPassword());
      props.setProperty(SFSessionProperty.NON_PROXY_HOSTS.getPropertyKey(), httpClientKey.getNonProxyHosts());
      props.setProperty(SFSessionProperty.PROXY_PROTOCOL.getPropertyKey(), httpClientKey.getProxyHttpProtocol().toString());

      return SnowflakeResultSetSerializable.ResultSetRetrieveConfig.Builder.newInstance().setSfFullURL(session.getServerUrl()).setProxyProperties(props).build();
    } catch (SQLException e) {
      throw new IxdaRoRuntimeException("Failed to get proxy info from session", e);
    }
  }
}
