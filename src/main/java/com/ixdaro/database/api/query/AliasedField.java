package com.ixdaro.database.api.query;

import com.ixdaro.database.api.schema.FieldPath;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;

/**
 * A selected field: the path to the field and the name (alias) it has in the result.
 */
@Getter
@EqualsAndHashCode
public final class AliasedField {

	/** The name of the field in the result. */
	@NonNull
	private final String alias;

	/** The path to the field. */
	@NonNull
	private final FieldPath fieldPath;

	private AliasedField(@NonNull final String alias, @NonNull final FieldPath fieldPath) {
		this.alias = alias;
		this.fieldPath = fieldPath;
	}

	/**
	 * Creates an aliased field.
	 *
	 * @param alias the name in the result
	 * @param fieldPath the path to the field
	 * @return the aliased field
	 */
	public static AliasedField create(final String alias, final FieldPath fieldPath) {
		return new AliasedField(alias, fieldPath);
	}

	/**
	 * Creates an aliased field for a field of the base table, aliased by its own name.
	 *
	 * @param fieldName the name of the field
	 * @return the aliased field
	 */
	public static AliasedField fromFieldName(final String fieldName) {
		return new AliasedField(fieldName, FieldPath.of(fieldName));
	}

	@Override
	public String toString() {
		return this.alias + "=" + this.fieldPath;
	}
}
