package com.ixdaro.database.internal.query.resolution;

import java.util.Locale;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;

/**
 * The alias of a table in a query: letters, digits and underscores only, lower case.
 */
@Getter
@EqualsAndHashCode
public final class SanitizedTableIdentifier {

	/** The sanitized alias. */
	private final String identifier;

	/**
	 * @param name the name to sanitize
	 */
	public SanitizedTableIdentifier(@NonNull final String name) {
		this.identifier = name.replaceAll("[^A-Za-z0-9_]", "_").toLowerCase(Locale.ROOT);
	}

	@Override
	public String toString() {
		return this.identifier;
	}
}
