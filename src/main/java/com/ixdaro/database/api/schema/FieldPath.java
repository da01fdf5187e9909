package com.ixdaro.database.api.schema;

import java.util.Arrays;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;

/**
 * The path to a field: the joins followed from a base table, then the name of the field in the
 * table reached.
 */
@Getter
@EqualsAndHashCode
public final class FieldPath {

	/** The joins followed from the base table. */
	@NonNull
	private final JoinPath path;

	/** The name of the field in the table reached. */
	@NonNull
	private final String field;

	/**
	 * Creates a path to a field.
	 *
	 * @param path the joins to follow
	 * @param field the name of the field
	 */
	public FieldPath(@NonNull final JoinPath path, @NonNull final String field) {
		this.path = path;
		this.field = field;
	}

	/**
	 * Creates a path from its parts: the join names, then the field name last.
	 *
	 * @param path the join names followed by the field name
	 * @return the field path
	 */
	public static FieldPath of(final String... path) {
		if (path.length == 0) {
			throw new IllegalArgumentException("A field path needs at least the name of the field.");
		}
		return new FieldPath(JoinPath.of(Arrays.copyOf(path, path.length - 1)), path[path.length - 1]);
	}

	@Override
	public String toString() {
		return this.path.isEmpty() ? this.field : this.path + "/" + this.field;
	}
}
