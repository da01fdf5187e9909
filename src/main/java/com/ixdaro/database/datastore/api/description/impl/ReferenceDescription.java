package com.ixdaro.database.datastore.api.description.impl;

import com.ixdaro.database.api.schema.ITableJoin;
import com.ixdaro.database.datastore.api.description.IReferenceDescription;
import com.ixdaro.database.datastore.api.description.IReferenceDescriptionBuilder;
import com.ixdaro.database.datastore.private_.description.impl.ReferenceDescriptionBuilder;
import com.ixdaro.database.internal.schema.SchemaHelper;
import com.ixdaro.tech.core.api.util.IPair;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;

/**
 * Immutable implementation of {@link IReferenceDescription}.
 *
 * @see IReferenceDescription
 * @see ReferenceDescriptionBuilder
 */
@Getter
@EqualsAndHashCode
public final class ReferenceDescription implements IReferenceDescription {

	/** The name of the store that holds the reference. */
	private final String sourceTableName;

	/** The name of the referenced store. */
	private final String targetTableName;

	/** The name of the reference. */
	private final String name;

	/** A set of {@link FieldMapping}, each one associating a key field with a column */
	private final Set<FieldMapping> fieldMappings;

	/** A flag indicating if this join is indexed in the store. */
	private final boolean indexed;

	/**
	 * Constructor.
	 *
	 * @param ownerStore The table from which the reference is defined
	 * @param targetStore The table referenced (the one with the primary keys, on which the
	 *     reference is defined)
	 * @param name The name of the reference
	 * @param fieldMappings A collection containing pairs of columns {column_source_store,
	 *     column_target_store}
	 * @param indexed Whether this join is indexed
	 * @deprecated use {@link #ReferenceDescription(String, String, String, Set, boolean)}
	 */
	@Deprecated(since = "6.1", forRemoval = true)
	public ReferenceDescription(
			@NonNull String ownerStore,
			@NonNull String targetStore,
			@NonNull String name,
			@NonNull List<? extends IPair<String, String>> fieldMappings,
			boolean indexed) {
		// The pairs are converted into an unmodifiable set, so list order is lost and repeated
		// pairs collapse into one mapping. A null element throws NullPointerException.
		this(
				ownerStore,
				targetStore,
				name,
				fieldMappings.stream()
						.map(ITableJoin.FieldMapping::fromPair)
						.collect(Collectors.toUnmodifiableSet()),
				indexed);
	}

	/**
	 * Constructor.
	 *
	 * @param sourceTableName The table from which the reference is defined
	 * @param targetTableName The table referenced (the one with the primary keys, on which the
	 *     reference is defined)
	 * @param name The name of the reference
	 * @param fieldMappings A collection containing pairs of columns {column_source_store,
	 *     column_target_store}
	 * @param indexed Whether this join is indexed
	 */
	public ReferenceDescription(
			@NonNull String sourceTableName,
			@NonNull String targetTableName,
			@NonNull String name,
			@NonNull Set<FieldMapping> fieldMappings,
			boolean indexed) {
		// Lombok's @NonNull checks on all four reference arguments run before any assignment.
		// Equality is generated over all five fields.
		this.sourceTableName = sourceTableName;
		this.targetTableName = targetTableName;
		this.name = name;
		// Set.copyOf takes a copy, so later changes to the caller's set are not seen and null
		// elements are rejected. Because the mappings are held as a set, their order never affects
		// equality.
		this.fieldMappings = Set.copyOf(fieldMappings);
		this.indexed = indexed;
	}

	/**
	 * Constructor.
	 *
	 * @param ownerStore The table from which the reference is defined
	 * @param targetStore The table referenced (the one with the primary keys, on which the
	 *     reference is defined)
	 * @param name The name of the reference
	 * @param fieldMappings A collection containing pairs of columns {column_source_store,
	 *     column_target_store}
	 * @deprecated use {@link #ReferenceDescription(String, String, String, Set, boolean)}
	 */
	@Deprecated(since = "6.1", forRemoval = true)
	public ReferenceDescription(
			@NonNull String ownerStore,
			@NonNull String targetStore,
			@NonNull String name,
			@NonNull List<? extends IPair<String, String>> fieldMappings) {
		// Without an explicit flag, the join is treated as indexed.
		this(ownerStore, targetStore, name, fieldMappings, true);
	}

	/**
	 * Constructor.
	 *
	 * @param sourceTableName The table from which the reference is defined
	 * @param targetTableName The table referenced (the one with the primary keys, on which the
	 *     reference is defined)
	 * @param name The name of the reference
	 * @param fieldMappings A collection containing pairs of columns {column_source_store,
	 *     column_target_store}
	 */
	public ReferenceDescription(
			@NonNull String sourceTableName,
			@NonNull String targetTableName,
			@NonNull String name,
			@NonNull Set<FieldMapping> fieldMappings) {
		// Without an explicit flag, the join is treated as indexed.
		this(sourceTableName, targetTableName, name, fieldMappings, true);
	}

	/**
	 * Gets a {@link IReferenceDescriptionBuilder} to create instances of {@link
	 * IReferenceDescription}.
	 *
	 * @return a new {@link IReferenceDescriptionBuilder}
	 */
	public static IReferenceDescriptionBuilder builder() {
		return new ReferenceDescriptionBuilder();
	}

	/**
	 * The text form is left to SchemaHelper, so it does not follow the generated equality fields.
	 */
	@Override
	public String toString() {
		return SchemaHelper.toString(this);
	}
}
