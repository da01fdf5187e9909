package com.ixdaro.database.api.schema;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;

/**
 * A field of a table (store), named by the table and the field.
 */
@Getter
@EqualsAndHashCode
@RequiredArgsConstructor
public final class StoreField {

	/** The name of the table. */
	@NonNull
	private final String store;

	/** The name of the field. */
	@NonNull
	private final String name;

	@Override
	public String toString() {
		return this.store + "." + this.name;
	}
}
