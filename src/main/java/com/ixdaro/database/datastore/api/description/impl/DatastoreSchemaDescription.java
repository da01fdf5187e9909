/*
 * Holds an immutable schema description: store descriptions, joins between them, groups of fields
 * that share a dictionary, and a database id. The shorter constructors chain down to the
 * four-argument one. That constructor passes each collection through ListUtil.safeCopyOf, then
 * derives a name list and a name-to-store map from the stored tables. hasTable and getTable answer
 * from that map. Equality and hash code use only the four given values, because the derived fields
 * are excluded.
 */
package com.ixdaro.database.datastore.api.description.impl;

import com.ixdaro.database.api.schema.DatabaseId;
import com.ixdaro.database.api.schema.IDataTable;
import com.ixdaro.database.api.schema.StoreField;
import com.ixdaro.database.datastore.api.description.IDatastoreSchemaDescription;
import com.ixdaro.database.datastore.api.description.IDatastoreSchemaDescriptionBuilder;
import com.ixdaro.database.datastore.api.description.IReferenceDescription;
import com.ixdaro.database.datastore.api.description.IStoreDescription;
import com.ixdaro.database.datastore.private_.description.impl.DatastoreSchemaDescriptionBuilder;
import com.ixdaro.tech.core.api.exceptions.service.NotFoundException;
import com.ixdaro.tech.core.internal.util.ListUtil;
import com.ixdaro.tech.core.internal.util.ToStringBuilder;

import jakarta.annotation.Nullable;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;

/**
 * Implementation of {@link IDatastoreSchemaDescription}.
 */
@EqualsAndHashCode
public final class DatastoreSchemaDescription implements IDatastoreSchemaDescription {

	@Getter
	private final List<? extends IStoreDescription> tables;

	@Getter
	private final Collection<? extends IReferenceDescription> joins;

	/** List of groups of fields to be inserted in the same dictionary. */
	@Getter
	private final Collection<Set<StoreField>> dictionaryGroups;

	@Getter
	private final DatabaseId databaseId;

	/**
	 * Constructor.
	 *
	 * @param storeDescriptions the tables
	 * @param joins the joins
	 */
	public DatastoreSchemaDescription(
			@Nullable List<? extends IStoreDescription> storeDescriptions,
			@Nullable Collection<? extends IReferenceDescription> joins
	) {
		// Delegates with no dictionary groups, so these are whatever ListUtil.safeCopyOf yields
		// for null.
		this(storeDescriptions, joins, null);
	}

	/**
	 * Constructor.
	 *
	 * @param storeDescriptions the tables
	 * @param joins the joins
	 * @param dictionaryGroups the dictionary groups
	 */
	public DatastoreSchemaDescription(
			@Nullable List<? extends IStoreDescription> storeDescriptions,
			@Nullable Collection<? extends IReferenceDescription> joins,
			@Nullable Collection<Set<StoreField>> dictionaryGroups) {
		// Every description built without an explicit id gets this same fixed id, so two such
		// descriptions compare equal when their tables, joins and groups match.
		this(storeDescriptions, joins, dictionaryGroups, DatabaseId.create("datastore-description"));
	}

	/**
	 * Constructor.
	 *
	 * @param storeDescriptions the tables
	 * @param joins the joins
	 * @param dictionaryGroups the dictionary groups
	 * @param databaseId the database id
	 */
	public DatastoreSchemaDescription(
			@Nullable List<? extends IStoreDescription> storeDescriptions,
			@Nullable Collection<? extends IReferenceDescription> joins,
			@Nullable Collection<Set<StoreField>> dictionaryGroups,
			@NonNull DatabaseId databaseId) {
		this.tables = ListUtil.safeCopyOf(storeDescriptions);
		this.joins = ListUtil.safeCopyOf(joins);
		this.dictionaryGroups = ListUtil.safeCopyOf(dictionaryGroups);
		this.databaseId = databaseId;

		// Keeps the tables' order and feeds the not-found message in getTable.
		this.tableNames = this.tables.stream().map(IDataTable::getName).toList();
		// Collectors.toUnmodifiableMap throws IllegalStateException on a repeated key, so two
		// stores with the same name make construction fail.
		this.storesByName =
				this.tables.stream()
						.collect(Collectors.toUnmodifiableMap(IDataTable::getName, Function.identity()));
	}

	/** @return an {@link IDatastoreSchemaDescriptionBuilder} */
	public static IDatastoreSchemaDescriptionBuilder builder() {
		// Each call returns a fresh builder, so builders are never shared between callers.
		return new DatastoreSchemaDescriptionBuilder();
	}

	/**
	 * Derived from tables, so excluding it from equality changes nothing and avoids comparing
	 * redundant state.
	 */
	@Getter
	@EqualsAndHashCode.Exclude
	private final List<String> tableNames;

	@EqualsAndHashCode.Exclude
	private final Map<String, ? extends IStoreDescription> storesByName;

	@Override
	public boolean hasTable(String name) {
		return storesByName.containsKey(name);
	}

	@Override
	public IStoreDescription getTable(String name) throws NotFoundException {
		final IStoreDescription table = storesByName.get(name);
		if (table == null) {
			// Lists every known name to aid diagnosis, for example "b was not found in [a, c]."
			// when looking up "b" among stores a and c.
			throw new NotFoundException(String.format("%s was not found in %s.", name, tableNames));
		}
		return table;
	}

	@Override
	public String toString() {
		// Reports only the number of stores and references, not their contents.
		return ToStringBuilder.describe(this).appendCount("stores", tables).appendCount("references", joins).toString();
	}

}
