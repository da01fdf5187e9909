/*
 * Builds JDBC sources in two stages. First a row conversion is chosen: arrays, maps, ResultSetRow
 * wrappers or a caller's own row creator. Every one of these goes through customRows, which wraps
 * the creator in a fresh typed builder. That builder takes a connection supplier and optional
 * settings through chained calls. build then passes the creator and all settings to JdbcSource.
 * Settings left unset keep their defaults: name JDBC_SOURCE, pool size 2, batch size 1000, and the
 * parsing report flag from the property registry.
 */
package com.ixdaro.source.jdbc.private_;

import com.ixdaro.source.jdbc.api.IConnectionSupplier;
import com.ixdaro.source.jdbc.api.IJdbcSource;
import com.ixdaro.source.jdbc.api.IJdbcSourceBuilder;
import com.ixdaro.source.jdbc.api.impl.ResultSetRow;
import com.ixdaro.source.jdbc.internal.SimpleConnectionSupplier;
import com.ixdaro.tech.core.api.properties.IxdaRoProperty;
import com.ixdaro.tech.core.api.properties.PropertyRegistry;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.HashMap;
import java.util.Map;

import lombok.RequiredArgsConstructor;

/**
 * Default implementation of the JDBC source builder.
 */
public class JdbcSourceBuilder implements IJdbcSourceBuilder {

  @Override
  public ICanChooseConnectionSupplier<Object[]> arrayRows() {
    // JDBC columns are 1-based, so slot i takes column i + 1; for three columns, row[0..2] come
    // from getObject(1..3). The name index map is ignored here.
    return customRows(
        (
            final ResultSet resultSet,
            final ResultSetMetaData resultSetMetaData,
            final Map<String, Integer> nameIndexMap
        ) -> {
          final var columnCount = resultSetMetaData.getColumnCount();
          final var row = new Object[columnCount];
          for (var i = 0; i < columnCount; i++) {
            row[i] = resultSet.getObject(i + 1);
          }
          return row;
        }
    );
  }

  @Override
  public ICanChooseConnectionSupplier<Map<String, Object>> mapRows() {
    // Keys are column labels read from the metadata. If two columns share a label, they end up as
    // a single map entry, and its value is looked up by that label rather than by position.
    return customRows(
        (
            final ResultSet resultSet,
            final ResultSetMetaData resultSetMetaData,
            final Map<String, Integer> nameIndexMap
        ) -> {
          final var columnCount = resultSetMetaData.getColumnCount();
          final Map<String, Object> row = new HashMap<>(columnCount);
          for (var i = 0; i < columnCount; i++) {
            final String columnName = resultSetMetaData.getColumnLabel(i + 1);
            row.put(columnName, resultSet.getObject(columnName));
          }
          return row;
        }
    );
  }

  @Override
  public ICanChooseConnectionSupplier<ResultSetRow> nativeRows() {
    // Reads values by position, like arrayRows, but keeps the metadata and the name index map next
    // to the values in the returned row.
    return customRows(
        (
            final ResultSet resultSet,
            final ResultSetMetaData resultSetMetaData,
            final Map<String, Integer> nameIndexMap
        ) -> {
          final var columnCount = resultSetMetaData.getColumnCount();
          final var row = new Object[columnCount];
          for (var i = 0; i < columnCount; i++) {
            row[i] = resultSet.getObject(i + 1);
          }
          return new ResultSetRow(row, resultSetMetaData, nameIndexMap);
        }
    );
  }

  @Override
  public <T> ICanChooseConnectionSupplier<T> customRows(
      final IJdbcRowCreator<T> recordCreator
  ) {
    // Each call creates a new typed builder, so settings are never shared between sources built
    // from separate calls.
    return new JdbcSourceTypedBuilder<>(recordCreator);
  }

  /**
   * The private constructor means this builder can only be made through customRows.
   */
  @RequiredArgsConstructor(access = lombok.AccessLevel.PRIVATE)
  private static class JdbcSourceTypedBuilder<T>
      implements ICanChooseConnectionSupplier<T>, ICanAddOptions<T> {

    private final IJdbcRowCreator<T> recordCreator;

    /**
     * Stays null until withConnectionSupplier or withConnectionInfo is called, and build passes it
     * on unchecked.
     */
    private IConnectionSupplier connectionSupplier;
    private String name = "JDBC_SOURCE";
    private int poolSize = 2;
    private int appendBatchSize = 1000;
    /**
     * Read once, when this builder is created, with false as the fallback; parsingReportEnabled
     * overrides it.
     */
    private boolean parsingReportEnabled = PropertyRegistry.getBoolean(
        IxdaRoProperty.PARSING_REPORT_ENABLED,
        false
    );

    @Override
    public ICanAddOptions<T> withConnectionSupplier(final IConnectionSupplier connectionSupplier) {
      // Calling this again replaces the previous supplier.
      this.connectionSupplier = connectionSupplier;
      return this;
    }

    @Override
    public ICanAddOptions<T> withConnectionInfo(
        final String url,
        final String username,
        final String password,
        final String driverClassName
    ) {
      // Wraps the raw connection settings in a SimpleConnectionSupplier, which then replaces any
      // supplier set before.
      return withConnectionSupplier(
          new SimpleConnectionSupplier(
              url,
              username,
              password,
              driverClassName
          )
      );
    }

    @Override
    public ICanAddOptions<T> withName(final String name) {
      this.name = name;
      return this;
    }

    @Override
    public ICanAddOptions<T> withPoolSize(final int poolSize) {
      this.poolSize = poolSize;
      return this;
    }

    @Override
    public ICanAddOptions<T> withAppendBatchSize(final int appendBatchSize) {
      this.appendBatchSize = appendBatchSize;
      return this;
    }

    @Override
    public ICanAddOptions<T> parsingReportEnabled(final boolean enableReporting) {
      this.parsingReportEnabled = enableReporting;
      return this;
    }

    @Override
    public IJdbcSource<T> build() {
      // Reads the current field values at the moment of the call, so calling build again gives
      // another source with the same settings.
      return new JdbcSource<>(
          this.recordCreator,
          this.connectionSupplier,
          this.name,
          this.poolSize,
          this.parsingReportEnabled,
          this.appendBatchSize
      );
    }

  }

}
