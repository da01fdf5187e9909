package com.ixdaro.database.sql.internal.jdbc;

import com.ixdaro.database.sql.api.schema.SqlTableId;
import com.ixdaro.database.sql.internal.schema.descriptions.InternalTableDescription;

/**
 * Describes the tables of an external database.
 */
public interface IInternalDiscoverer {

  /**
   * @return the description of the table: fields, types, nullability and key fields
   */
  InternalTableDescription fromTableId(SqlTableId tableId);
}
