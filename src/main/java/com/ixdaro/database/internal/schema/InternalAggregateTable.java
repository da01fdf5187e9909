package com.ixdaro.database.internal.schema;

import lombok.Value;

/**
 * A table of a database holding pre-aggregated data.
 */
@Value
public class InternalAggregateTable {

	/** The name of the table. */
	String name;
}
