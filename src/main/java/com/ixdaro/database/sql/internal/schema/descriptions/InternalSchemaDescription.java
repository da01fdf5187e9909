package com.ixdaro.database.sql.internal.schema.descriptions;

import java.util.List;

import lombok.Builder;
import lombok.Singular;
import lombok.Value;

/**
 * The local tables of an external database.
 */
@Value
@Builder(toBuilder = true)
public class InternalSchemaDescription {

  @Singular List<InternalTableDescription> tables;

  /** @return a schema with no table */
  public static InternalSchemaDescription emptySchema() {
    return builder().build();
  }

  /** @return the table of that local name, or {@code null} */
  public InternalTableDescription getTable(final String localName) {
    for (final InternalTableDescription table : tables) {
      if (table.getLocalName().equals(localName)) {
        return table;
      }
    }
    return null;
  }
}
