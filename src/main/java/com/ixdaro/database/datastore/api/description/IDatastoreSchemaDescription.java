package com.ixdaro.database.datastore.api.description;

import com.ixdaro.database.api.schema.IDatabaseSchema;
import com.ixdaro.database.api.schema.JoinPath;
import com.ixdaro.database.api.schema.ReachableField;
import com.ixdaro.database.api.schema.StoreField;
import com.ixdaro.tech.core.api.annotations.DeprecatedApi;
import com.ixdaro.tech.core.api.exceptions.service.NotFoundException;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Datastore view of IDatabaseSchema: the overrides narrow tables, joins and fields to their
 * datastore description types.
 */
public interface IDatastoreSchemaDescription extends IDatabaseSchema {

	/**
	 * Use {@link #getTables()} instead
	 *
	 * @return tables.
	 */
	@Deprecated(forRemoval = true, since = "6.1.0")
	@DeprecatedApi(forRemoval = "6.2.0", rationale = "Renamed into getTables()")
	default Collection<? extends IStoreDescription> getStoreDescriptions() {
		// Alias kept for callers of the old name; implement getTables() instead.
		return getTables();
	}

	@Override
	List<? extends IStoreDescription> getTables();

	/**
	 * Use {@link #getJoins()} instead.
	 *
	 * @return the joins.
	 */
	@Deprecated(forRemoval = true, since = "6.1.0")
	@DeprecatedApi(forRemoval = "6.2.0", rationale = "Renamed into getJoins()")
	default Collection<? extends IReferenceDescription> getReferenceDescriptions() {
		return getJoins();
	}

	@Override
	Collection<? extends IReferenceDescription> getJoins();

	@Override
	default boolean hasExternalTable() {
		// Datastore schemas report no external tables unless an implementation overrides this.
		return false;
	}

	/**
	 * Get a collection of {@link StoreField} sets representing dictionary groups.
	 *
	 * Each {@link StoreField} set in the collection represents fields sharing a dictionary group.
	 *
	 * @return a collection of sets of store fields.
	 */
	Collection<Set<StoreField>> getDictionaryGroups();

	@Override
	List<String> getTableNames();

	@Override
	IStoreDescription getTable(String tableName) throws NotFoundException;

	@Override
	default IStoreDescription getTable(String baseTable, JoinPath path) throws NotFoundException {
		// Casts the inherited lookup, so every table reachable by the path must be an
		// IStoreDescription or a ClassCastException is thrown.
		return (IStoreDescription) IDatabaseSchema.super.getTable(baseTable, path);
	}

	@Override
	default IFieldDescription getField(StoreField field) throws NotFoundException {
		// Same cast contract as getTable: every field must be an IFieldDescription.
		return (IFieldDescription) IDatabaseSchema.super.getField(field);
	}

	@Override
	default IFieldDescription getField(ReachableField field) throws NotFoundException {
		return (IFieldDescription) IDatabaseSchema.super.getField(field);
	}
}
