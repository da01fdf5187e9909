package com.ixdaro.database.internal.query.resolution;

import java.util.Locale;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;

/**
 * The name of a result column, in the form used both to write it in a query and to find it in a
 * result: lower case, so databases that change the case of names still match.
 */
@Getter
@EqualsAndHashCode
public final class SanitizedColumnIdentifier {

	/** The sanitized name. */
	private final String identifier;

	/**
	 * @param name the name of the column
	 */
	public SanitizedColumnIdentifier(@NonNull final String name) {
		this.identifier = name.toLowerCase(Locale.ROOT);
	}

	@Override
	public String toString() {
		return this.identifier;
	}
}
