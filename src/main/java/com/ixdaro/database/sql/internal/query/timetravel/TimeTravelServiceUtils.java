package com.ixdaro.database.sql.internal.query.timetravel;

import com.ixdaro.database.sql.internal.schema.NamedExternalTable;
import com.ixdaro.database.sql.internal.schema.SqlDataSchema;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Helpers of the time travel services.
 */
public final class TimeTravelServiceUtils {

  private TimeTravelServiceUtils() {}

  /** @return the distinct external tables of the schema */
  public static List<NamedExternalTable> extractTableNames(final SqlDataSchema schema) {
    final Set<NamedExternalTable> tables = new LinkedHashSet<>();
    schema.getTables().forEach(table -> tables.add(table.getExternalTable()));
    return List.copyOf(tables);
  }

  /**
   * @return the value of the property, shared by all the tables
   * @throws IllegalArgumentException if the tables do not all have the same value
   */
  public static String extractProperty(
      final Collection<NamedExternalTable> tables,
      final Function<NamedExternalTable, String> property,
      final String propertyName) {
    final Set<String> values =
        tables.stream().map(property).filter(Objects::nonNull).collect(Collectors.toSet());
    if (values.size() > 1) {
      throw new IllegalArgumentException(
          "All the tables must have the same " + propertyName + ", found " + values);
    }
    return values.isEmpty() ? null : values.iterator().next();
  }
}
