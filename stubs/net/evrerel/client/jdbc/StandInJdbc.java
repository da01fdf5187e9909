package net.evrerel.client.jdbc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Types;
import java.util.Map;
import java.util.regex.Pattern;

import net.evrerel.client.api.resultset.SnowflakeResultSet;
import net.evrerel.client.api.statement.SnowflakeStatement;
import net.evrerel.client.core.SFBaseSession;

/**
 * STAND-IN for the Snowflake JDBC driver (see {@code net.evrerel.client.api.datasource.SnowflakeDataSource}): wraps the PostgreSQL connection so that it answers as a Snowflake one (SQL forms, type
 * names, the statement and result set extensions).
 */
public final class StandInJdbc {

  /** Snowflake's vendor type code for TIMESTAMP_NTZ parameters. */
  static final int TIMESTAMP_NTZ = 50002;

  private static final Pattern ARRAY_AGG_WITHIN_GROUP =
      Pattern.compile("(?i)ARRAY_AGG\\(([^()]*(?:\\([^()]*\\)[^()]*)*)\\)\\s*WITHIN\\s+GROUP\\s*\\(\\s*(ORDER\\s+BY[^)]*)\\)");

  private static final Map<String, String> TYPE_NAMES = Map.of("timestamp", "TIMESTAMPNTZ", "timestamptz", "TIMESTAMPLTZ");

  private StandInJdbc() {}

  /** Wraps a PostgreSQL connection of the given session. */
  public static Connection wrap(Connection connection, SFBaseSession session) {
    return (Connection) wrap(Connection.class, connection, session, false);
  }

  static String typeName(String postgresTypeName) {
    return TYPE_NAMES.getOrDefault(postgresTypeName, postgresTypeName);
  }

  static String rewrite(String sql) {
    return ARRAY_AGG_WITHIN_GROUP.matcher(sql).replaceAll("ARRAY_AGG($1 $2)");
  }

  private static Object wrap(Class<?> type, Object target, SFBaseSession session, boolean columnsResult) {
    return Proxy.newProxyInstance(StandInJdbc.class.getClassLoader(), new Class<?>[] {type},
        new Handler(target, session, columnsResult));
  }

  private static final class Handler implements InvocationHandler {

    private final Object target;
    private final SFBaseSession session;
    private final boolean columnsResult;
    private SnowflakeResultSetV1 snowflakeResultSet;

    Handler(Object target, SFBaseSession session, boolean columnsResult) {
      this.target = target;
      this.session = session;
      this.columnsResult = columnsResult;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
      final String name = method.getName();
      if ((name.equals("unwrap") || name.equals("isWrapperFor")) && args[0] instanceof Class<?> iface) {
        final Object extension = extension(iface);
        if (extension != null) {
          return name.equals("unwrap") ? extension : true;
        }
      }
      if (args != null && args.length > 0 && args[0] instanceof String sql
          && (name.startsWith("prepare") || name.startsWith("execute") || name.equals("addBatch"))) {
        args[0] = rewrite(sql);
      }
      if (name.equals("getPrimaryKeys") && target instanceof DatabaseMetaData) {
        // Snowflake reads the schema and table of getPrimaryKeys as patterns, PostgreSQL as names:
        // escaped names are unescaped.
        for (int i = 1; i < 3; i++) {
          if (args[i] instanceof String pattern) {
            args[i] = pattern.replaceAll("\\\\(.)", "$1");
          }
        }
      }
      if (name.equals("setObject") && args.length == 3 && Integer.valueOf(TIMESTAMP_NTZ).equals(args[2])) {
        args[2] = Types.TIMESTAMP;
      }
      final Object result;
      try {
        result = method.invoke(target, args);
      } catch (InvocationTargetException e) {
        throw e.getCause();
      }
      if (columnsResult && name.equals("getString") && ("TYPE_NAME".equals(args[0]) || Integer.valueOf(6).equals(args[0]))) {
        return result == null ? null : typeName((String) result);
      }
      if (name.equals("getColumnTypeName")) {
        return typeName((String) result);
      }
      if (result instanceof Statement || result instanceof ResultSet || result instanceof DatabaseMetaData
          || result instanceof ResultSetMetaData) {
        if (name.equals("unwrap") || !method.getReturnType().isInterface()) {
          return result;
        }
        return wrap(method.getReturnType(), result, session, name.equals("getColumns"));
      }
      return result;
    }

    private Object extension(Class<?> iface) {
      if (target instanceof Statement && iface == SnowflakeStatement.class) {
        // PostgreSQL keeps no query history to tag: the tag is not sent.
        return (SnowflakeStatement) (parameter, value) -> { };
      }
      if (target instanceof ResultSet resultSet
          && (iface == SnowflakeResultSet.class || iface == SnowflakeResultSetV1.class)) {
        if (snowflakeResultSet == null) {
          snowflakeResultSet = new SnowflakeResultSetV1(resultSet, session);
        }
        return snowflakeResultSet;
      }
      return null;
    }
  }
}
