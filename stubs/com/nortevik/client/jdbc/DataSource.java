package com.nortevik.client.jdbc;

import java.io.PrintWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * STAND-IN for the Databricks JDBC driver, which cannot be had here (a Databricks SQL warehouse is
 * reached over HTTP). This data source hands the connector's SQL on to a local MariaDB through the
 * MariaDB JDBC driver: the host of the connection string ({@code jdbc:databricks://HOST:PORT/...})
 * is MariaDB's, {@code ConnSchema} its database, {@code UID}/{@code PWD} its user and password.
 *
 * <p>MariaDB runs Databricks' backtick identifiers and double-quoted literals as written. The stand-in
 * only rewrites what MariaDB has no form for: the runtime-version query is answered with the runtime
 * it stands in for ({@value #RUNTIME_VERSION}), {@code SHOW VIEWS FROM} reads
 * {@code information_schema.VIEWS}, and the catalog part of three-part names is dropped (MariaDB has
 * no catalogs). {@code DESCRIBE HISTORY}, {@code VERSION AS OF} and array or vector functions are not
 * run.
 */
public class DataSource implements javax.sql.DataSource {

  /** The Databricks runtime this stand-in answers as. */
  public static final String RUNTIME_VERSION = "18.0.x-scala2.13";

  private static final List<Object[]> REWRITES = List.of(
      new Object[] {Pattern.compile("(?i)current_version\\(\\)\\.dbr_version"), "'" + RUNTIME_VERSION + "'"},
      new Object[] {Pattern.compile("(?i)^\\s*SHOW\\s+VIEWS\\s+FROM\\s+(?:`[^`]*`\\.)?`([^`]*)`\\s*;?\\s*$"),
          "SELECT TABLE_NAME AS viewName FROM information_schema.VIEWS WHERE TABLE_SCHEMA = '$1'"},
      new Object[] {Pattern.compile("`[^`]*`\\.(`[^`]*`\\.`[^`]*`)"), "$1"});

  private final Properties properties = new Properties();
  private String host;
  private String password;
  private int loginTimeout;

  public void setHost(String host) {
    this.host = host;
  }

  public void setHttpPath(String httpPath) {
    // a warehouse path has no meaning in front of MariaDB
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public Properties getProperties() {
    return properties;
  }

  @Override
  public Connection getConnection() throws SQLException {
    final String pwd = password != null ? password : properties.getProperty("pwd");
    return getConnection(properties.getProperty("uid", "token"), pwd);
  }

  @Override
  public Connection getConnection(String user, String pwd) throws SQLException {
    final String url = "jdbc:mariadb://" + host + "/" + properties.getProperty("connschema", "default")
        + "?useCatalogTerm=Schema";
    final Connection connection = DriverManager.getConnection(url, user, pwd);
    return (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Connection.class},
        new Rewriting(connection));
  }

  static String rewrite(String sql) {
    for (Object[] rule : REWRITES) {
      sql = ((Pattern) rule[0]).matcher(sql).replaceAll((String) rule[1]);
    }
    return sql;
  }

  /** Rewrites the SQL text handed to a connection or to the statements it creates. */
  private static final class Rewriting implements InvocationHandler {

    private final Object target;

    Rewriting(Object target) {
      this.target = target;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
      if (args != null && args.length > 0 && args[0] instanceof String sql
          && (method.getName().startsWith("prepare") || method.getName().startsWith("execute")
              || method.getName().equals("addBatch") || method.getName().equals("nativeSQL"))) {
        args[0] = rewrite(sql);
      }
      final Object result;
      try {
        result = method.invoke(target, args);
      } catch (InvocationTargetException e) {
        throw e.getCause();
      }
      if (result instanceof Statement statement && !method.getName().equals("unwrap")) {
        final Class<?> type = method.getReturnType().isInterface() ? method.getReturnType() : Statement.class;
        return Proxy.newProxyInstance(DataSource.class.getClassLoader(), new Class<?>[] {type},
            new Rewriting(statement));
      }
      return result;
    }
  }

  @Override
  public PrintWriter getLogWriter() {
    return null;
  }

  @Override
  public void setLogWriter(PrintWriter out) {
    // driver logging goes through com.nortevik.jdbc.log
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
