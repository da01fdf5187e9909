package com.ixdaro.database.sql.internal.schema.descriptions;

import com.ixdaro.database.sql.api.schema.SqlTableId;

import lombok.Value;

/**
 * The external table that a local table reads.
 */
@Value
public class ExternalTableDescription {

  SqlTableId tableId;

  public static ExternalTableDescription fromTableId(final SqlTableId tableId) {
    return new ExternalTableDescription(tableId);
  }
}
