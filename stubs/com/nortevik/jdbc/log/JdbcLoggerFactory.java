package com.nortevik.jdbc.log;

/**
 * STAND-IN for the Databricks JDBC driver (see {@code com.nortevik.client.jdbc.DataSource}): gives the
 * logger the system property {@code com.nortevik.jdbc.loggerImpl} chooses ({@code JDKLOGGER} for
 * java.util.logging, otherwise SLF4J).
 */
public final class JdbcLoggerFactory {

  private JdbcLoggerFactory() {}

  public static JdbcLogger getLogger(String name) {
    final String impl = System.getProperty("com.nortevik.jdbc.loggerImpl", "");
    return "JDKLOGGER".equalsIgnoreCase(impl.strip()) ? new JulLogger() : new Slf4jLogger();
  }
}
