package com.ixdaro.database.sql.internal.query.timetravel;

import com.ixdaro.database.sql.internal.schema.NamedExternalTable;

import java.util.Map;

import lombok.Value;

/**
 * Emulated time travel resolved on the tables of a schema: the version column of each external
 * table that has one.
 */
@Value
public class InternalEmulatedTimeTravelDescription {

  /** Version column of each external table. */
  Map<NamedExternalTable, String> versionFields;

  /** Version of a table holding no rows; its class is the class of the versions. */
  Object emptyTableVersion;
}
