package com.ixdaro.database.api.schema;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;

/**
 * Identifier of a database.
 */
@Getter
@EqualsAndHashCode
public final class DatabaseId {

	/** The identifier. */
	@NonNull
	private final String id;

	private DatabaseId(@NonNull final String id) {
		this.id = id;
	}

	/**
	 * Creates an identifier.
	 *
	 * @param id the identifier text
	 * @return the database identifier
	 */
	public static DatabaseId create(final String id) {
		return new DatabaseId(id);
	}

	@Override
	public String toString() {
		return this.id;
	}
}
