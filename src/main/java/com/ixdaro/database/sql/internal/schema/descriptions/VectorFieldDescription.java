package com.ixdaro.database.sql.internal.schema.descriptions;

import java.util.List;

import lombok.Getter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

/**
 * A vector field read from several external columns, one per element.
 */
@Getter
@SuperBuilder
@ToString
public class VectorFieldDescription extends AInternalFieldDescription {

  /** Names of the external columns of the elements, in index order. */
  private final List<String> externalFieldNames;
}
