package com.ixdaro.database.sql.internal.schema.descriptions;

import com.ixdaro.tech.chunks.api.types.IFieldType;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.experimental.SuperBuilder;

/**
 * A field of a local table and the external column(s) it reads.
 */
@Getter
@SuperBuilder
@AllArgsConstructor
public abstract class AInternalFieldDescription {

  /** Name of the field in the local schema. */
  private final String localName;

  /** Type of the field in the local schema. */
  private final IFieldType type;
}
