/*
 * Fetches per-table versions for emulated time travel from ClickHouse. The inherited fetch logic
 * passes a SQL fragment and a map from integer index to table; doFetchTimeTravelInformation runs
 * the fragment with the configured dialect and the timeout given to the constructor, and turns
 * each result row into a table-to-version entry. A row whose column 3 is zero gets the
 * description's empty-table version. Otherwise the column 2 value is converted to the class of
 * that empty version.
 */
package com.ixdaro.database.clickhouse.private_.query.timetravel;

import com.ixdaro.database.clickhouse.internal.ClickhouseConfiguration;
import com.ixdaro.database.clickhouse.private_.query.ClickhouseQueryUtil;
import com.ixdaro.database.clickhouse.private_.query.ClickhouseResponse;
import com.ixdaro.database.sql.internal.query.ComputedQueryWithNamedParameters;
import com.ixdaro.database.sql.internal.query.ExecutableQueryWithNamedParameters;
import com.ixdaro.database.sql.internal.query.model.SqlFragment;
import com.ixdaro.database.sql.internal.query.timetravel.AEmulatedTimeTravelFetcher;
import com.ixdaro.database.sql.internal.query.timetravel.EmulatedTimeTravelInformation;
import com.ixdaro.database.sql.internal.query.timetravel.InternalEmulatedTimeTravelDescription;
import com.ixdaro.database.sql.internal.schema.NamedExternalTable;
import com.clickhouse.client.api.query.GenericRecord;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.experimental.FieldDefaults;

@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
@Getter
public final class ClickhouseEmulatedTimeTravelFetcher extends
    AEmulatedTimeTravelFetcher {

  ClickhouseConfiguration configuration;

  public ClickhouseEmulatedTimeTravelFetcher(
      ClickhouseConfiguration configuration,
      Duration timeTravelQueryTimeout
  ) {
    super(timeTravelQueryTimeout);

    this.configuration = configuration;
  }

  @Override
  protected EmulatedTimeTravelInformation doFetchTimeTravelInformation(
      InternalEmulatedTimeTravelDescription timeTravelDescription,
      Map<Integer, NamedExternalTable> tablesByIndex,
      SqlFragment sqlFragment
  ) {
    ExecutableQueryWithNamedParameters executableQuery =
        ExecutableQueryWithNamedParameters.from(
            configuration.getSqlFlavor().sqlDialect(),
            sqlFragment,
            Map.of(),
            timeTravelQueryTimeout);

    // The response is closed when this block exits, so all records must be collected into the map
    // before returning.
    try (ClickhouseResponse response = ClickhouseQueryUtil.runQuery(
        configuration,
        new ComputedQueryWithNamedParameters(null, executableQuery)
    )) {
      // Each row is keyed by the table found under its column 1 index. toUnmodifiableMap throws if
      // two rows resolve to the same table, or if a key or value is null, such as an index missing
      // from tablesByIndex.
      Map<NamedExternalTable, Object> results = StreamSupport.stream(
              response.records()
                  .spliterator(),
              false
          )
          .collect(
              Collectors.toUnmodifiableMap(
                  r -> tablesByIndex.get(r.getInteger(1)),
                  r -> tableVersion(r, timeTravelDescription)
              )
          );

      return new EmulatedTimeTravelInformation(timeTravelDescription, results);
    }
  }

  @Override
  protected String getDatabaseQualifier() {
    return "clickhouse";
  }

  private static Object tableVersion(GenericRecord r, InternalEmulatedTimeTravelDescription description) {
    // For example, a row with column 3 equal to 0 yields the empty-table version whatever column 2
    // holds.
    return r.getInteger(3) == 0
        ? description.getEmptyTableVersion()
        : castValue(r.getObject(2), description.getEmptyTableVersion().getClass());
  }

  /**
   * Only ZonedDateTime values are converted. With target LocalDate they become their local date,
   * with LocalDateTime their local date-time, and with any other target they are returned as they
   * are. All other values pass through unchanged.
   */
  private static Object castValue(Object value, Class<?> targetType) {
    if (value instanceof ZonedDateTime zonedDateTime) {
      if (targetType.equals(LocalDate.class)) {
        return zonedDateTime.toLocalDate();
      }
      if (targetType.equals(LocalDateTime.class)) {
        return zonedDateTime.toLocalDateTime();
      }

      return zonedDateTime;
    }

    return value;
  }
}
