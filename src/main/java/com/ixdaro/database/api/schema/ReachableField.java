package com.ixdaro.database.api.schema;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;

/**
 * A field reached from a base table by a {@link FieldPath}.
 */
@EqualsAndHashCode
public final class ReachableField {

	/** The table the path starts from. */
	@Getter
	@NonNull
	private final String baseStore;

	/** The path from the base table to the field. */
	@NonNull
	private final FieldPath fieldPath;

	/**
	 * Creates a field reached from a base table.
	 *
	 * @param baseStore the base table
	 * @param fieldPath the path to the field
	 */
	public ReachableField(@NonNull final String baseStore, @NonNull final FieldPath fieldPath) {
		this.baseStore = baseStore;
		this.fieldPath = fieldPath;
	}

	/** @return the name of the field in the table reached */
	public String getFieldName() {
		return this.fieldPath.getField();
	}

	/** @return the joins followed from the base table */
	public JoinPath getJoinPath() {
		return this.fieldPath.getPath();
	}

	/** @return the path from the base table to the field */
	public FieldPath toFieldPath() {
		return this.fieldPath;
	}

	@Override
	public String toString() {
		return this.baseStore + ":" + this.fieldPath;
	}
}
