package com.ixdaro.database.sql.internal.schema.descriptions;

import lombok.ToString;
import lombok.experimental.SuperBuilder;

/**
 * A vector field read from several external columns, one per element.
 */
@SuperBuilder
@ToString
public class VectorFieldDescription extends AInternalFieldDescription {
}
