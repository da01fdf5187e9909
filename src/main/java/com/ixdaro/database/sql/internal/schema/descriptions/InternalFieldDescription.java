package com.ixdaro.database.sql.internal.schema.descriptions;

import lombok.Getter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

/**
 * A field read from one external column.
 */
@Getter
@SuperBuilder
@ToString
public class InternalFieldDescription extends AInternalFieldDescription {

  /** Name of the external column. */
  private final String externalFieldName;

  /** Whether the external column accepts nulls. */
  private final boolean isExternalFieldNullable;
}
