package com.ixdaro.database.bigquery.private_;

import com.google.cloud.bigquery.Field;

/** Reads what the BigQuery schema says of a column. */
public final class BigqueryExternalColumn {

  private BigqueryExternalColumn() {}

  /**
   * A BigQuery column is nullable when its mode is {@code NULLABLE}, the mode BigQuery assumes
   * when none is given; {@code REQUIRED} and {@code REPEATED} columns hold no null.
   *
   * @param field the column
   * @return whether the column may hold nulls
   */
  public static boolean isNullable(final Field field) {
    return field.getMode() == null || field.getMode() == Field.Mode.NULLABLE;
  }
}
