package net.evrerel.client.jdbc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

import javax.sql.RowSetMetaData;
import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetProvider;

import net.evrerel.client.api.resultset.SnowflakeResultSet;
import net.evrerel.client.api.resultset.SnowflakeResultSetSerializable;
import net.evrerel.client.core.SFBaseSession;

/**
 * STAND-IN for the Snowflake JDBC driver (see {@code net.evrerel.client.api.datasource.SnowflakeDataSource}): what a result set unwraps to. It names the query and splits the rows into in-memory parts.
 */
public class SnowflakeResultSetV1 implements SnowflakeResultSet {

  /** The session the result was read in. */
  SFBaseSession session;

  private final ResultSet resultSet;
  private final String queryId = UUID.randomUUID().toString();
  private CachedRowSet rows;

  SnowflakeResultSetV1(ResultSet resultSet, SFBaseSession session) {
    this.resultSet = resultSet;
    this.session = session;
  }

  @Override
  public String getQueryID() {
    return queryId;
  }

  @Override
  public synchronized List<SnowflakeResultSetSerializable> getResultSetSerializables(long maxSizeInRows) throws SQLException {
    if (rows == null) {
      rows = newRowSet();
      rows.populate(resultSet);
      final ResultSetMetaData metaData = rows.getMetaData();
      for (int i = 1; i <= metaData.getColumnCount(); i++) {
        ((RowSetMetaData) metaData).setColumnTypeName(i, StandInJdbc.typeName(metaData.getColumnTypeName(i)));
      }
    }
    final List<SnowflakeResultSetSerializable> parts = new ArrayList<>();
    final int step = (int) Math.min(Integer.MAX_VALUE, Math.max(1, maxSizeInRows));
    for (int start = 1; start <= Math.max(1, rows.size()); start += step) {
      final CachedRowSet part = newRowSet();
      part.setMaxRows(step);
      part.populate(rows, start);
      parts.add(new Part(part));
    }
    return parts;
  }

  private static CachedRowSet newRowSet() throws SQLException {
    final CachedRowSet rowSet = RowSetProvider.newFactory().createCachedRowSet();
    // an empty type map: arrays are copied as they are
    rowSet.setTypeMap(new HashMap<>());
    return rowSet;
  }

  /** One part of the rows. */
  private record Part(CachedRowSet rows) implements SnowflakeResultSetSerializable {

    @Override
    public long getRowCount() {
      return rows.size();
    }

    @Override
    public long getCompressedDataSizeInBytes() throws SQLException {
      final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try (GZIPOutputStream zip = new GZIPOutputStream(bytes)) {
        write(zip);
      } catch (IOException e) {
        throw new SQLException(e);
      }
      return bytes.size();
    }

    @Override
    public long getUncompressedDataSizeInBytes() throws SQLException {
      final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      write(bytes);
      return bytes.size();
    }

    private void write(OutputStream out) throws SQLException {
      try (ObjectOutputStream objects = new ObjectOutputStream(out)) {
        objects.writeObject(rows);
      } catch (IOException e) {
        throw new SQLException(e);
      }
    }

    /** @return the rows of the part; {@code getObject(column, type)}, which in-memory rows lack, converts the value */
    @Override
    public ResultSet getResultSet(ResultSetRetrieveConfig config) throws SQLException {
      final ResultSet copy = rows.createCopy();
      return (ResultSet) Proxy.newProxyInstance(SnowflakeResultSetV1.class.getClassLoader(), new Class<?>[] {ResultSet.class},
          (proxy, method, args) -> {
            if (method.getName().equals("getObject") && args.length == 2 && args[1] instanceof Class<?> type) {
              final Object value = args[0] instanceof Integer i ? copy.getObject(i) : copy.getObject((String) args[0]);
              return convert(value, type);
            }
            try {
              return method.invoke(copy, args);
            } catch (InvocationTargetException e) {
              throw e.getCause();
            }
          });
    }

    private static Object convert(Object value, Class<?> type) throws SQLException {
      if (value == null || type.isInstance(value)) {
        return value;
      } else if (value instanceof Number n && (type == Long.class || type == Integer.class || type == Double.class
          || type == Float.class || type == Short.class)) {
        return type == Long.class ? (Object) n.longValue() : type == Integer.class ? (Object) n.intValue()
            : type == Double.class ? (Object) n.doubleValue() : type == Float.class ? (Object) n.floatValue() : (Object) n.shortValue();
      } else if (value instanceof java.sql.Date d && type == java.time.LocalDate.class) {
        return d.toLocalDate();
      } else if (value instanceof java.sql.Timestamp t && type == java.time.LocalDateTime.class) {
        return t.toLocalDateTime();
      } else if (value instanceof java.sql.Timestamp t && type == java.time.Instant.class) {
        return t.toInstant();
      } else if (type == String.class) {
        return value.toString();
      }
      throw new SQLException("Cannot read a " + value.getClass().getName() + " as " + type.getName());
    }
  }
}
