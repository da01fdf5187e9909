package com.ixdaro.database.datastore.api.description.impl;

import com.ixdaro.database.api.schema.ITableJoin;
import com.ixdaro.database.api.schema.StoreField;
import com.ixdaro.database.datastore.api.description.IDatastoreSchemaDescription;
import com.ixdaro.database.datastore.api.description.IFieldDescription;
import com.ixdaro.database.datastore.api.description.IStoreDescription;
import com.ixdaro.tech.chunks.api.types.ContentType;
import com.ixdaro.tech.core.api.exceptions.ConfigurationException;
import com.ixdaro.tech.partitioning.api.numa.INumaSelectorDescription;
import com.ixdaro.tech.partitioning.internal.util.PartitioningParser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.stream.Collectors;

import lombok.NonNull;

/**
 * Utility class to manipulate schema descriptions.
 */
public final class DatastoreSchemaDescriptionUtil {

	// utility class should not be instantiated
	private DatastoreSchemaDescriptionUtil() {
		// Deliberately left blank
	}

	/**
	 * Sets the provided chunk size on all the given store descriptions.
	 *
	 * @param schemaDescription the schema description to update
	 * @param chunkSize the chunk size to set
	 * @param storeNames if not empty, only the store whose name is in this array will be impacted
	 * @return a new {@link IDatastoreSchemaDescription} with the chunk size set on all the given
	 *     {@link IStoreDescription}.
	 */
	public static IDatastoreSchemaDescription setChunkSize(@NonNull final IDatastoreSchemaDescription schemaDescription, final int chunkSize, @NonNull final String... storeNames) {
		// An empty array means every store is changed. Set.of throws on a repeated or null store
		// name. A name matching no store is silently ignored.
		final Set<String> storesToTransform = Set.of(storeNames);

		final List<IStoreDescription> newStoreDescriptions = new ArrayList<>();
		for (final IStoreDescription originalStoreDescription : schemaDescription.getTables()) {
			if (storesToTransform.isEmpty() || storesToTransform.contains(originalStoreDescription.getName())) {
				newStoreDescriptions.add(
						StoreDescription.simpleBuilder(originalStoreDescription).chunkSize(chunkSize).build()
				);
			} else {
				newStoreDescriptions.add(originalStoreDescription);
			}
		}

		// Joins and dictionary groups are carried over. The three-argument constructor gives the
		// result the default database id, not the id of the input schema.
		return new DatastoreSchemaDescription(
				newStoreDescriptions,
				schemaDescription.getJoins(),
				schemaDescription.getDictionaryGroups()
		);
	}

	/**
	 * Sets the provided key fields on the given store descriptions.
	 *
	 * @param schemaDescription the schema description to update
	 * @param storeName the name of the store whose key fields will be set
	 * @param keyFieldNames the key fields to set
	 * @return a new {@link IDatastoreSchemaDescription} with the key fields set on the given {@link
	 *     IStoreDescription}.
	 */
	public static IDatastoreSchemaDescription setKeyFields(
			@NonNull final IDatastoreSchemaDescription schemaDescription,
			@NonNull final String storeName,
			@NonNull final String... keyFieldNames) {
		final List<IStoreDescription> newStoreDescriptions = new ArrayList<>();
		for (final IStoreDescription originalStoreDescription : schemaDescription.getTables()) {
			// Every store with this exact name is rebuilt. If no store matches, the schema comes
			// back unchanged and no error is raised.
			if (originalStoreDescription.getName().equals(storeName)) {
				newStoreDescriptions.add(
						StoreDescription.simpleBuilder(originalStoreDescription).keyFieldNames(keyFieldNames).build()
				);
			} else {
				newStoreDescriptions.add(originalStoreDescription);
			}
		}

		return new DatastoreSchemaDescription(
				newStoreDescriptions,
				schemaDescription.getJoins(),
				schemaDescription.getDictionaryGroups()
		);
	}

	/**
	 * Sets the partitioning on a given store.
	 *
	 * @param schemaDescription the schema description to update
	 * @param storeName the name of the store whose partitioning will be set
	 * @param partitioningDescription the partitioning to set
	 * @return a new {@link IDatastoreSchemaDescription} with the partitioning set on the given {@link
	 *     IStoreDescription}.
	 * @throws ConfigurationException if a partitioning description refers to a store that does not exist
	 */
	public static IDatastoreSchemaDescription setPartitioning(
			@NonNull final IDatastoreSchemaDescription schemaDescription,
			@NonNull final String storeName,
			@NonNull final String partitioningDescription) {
		// Map.of gives an immutable map. The overload below copies it before removing entries.
		return setPartitioning(schemaDescription, Map.of(storeName, partitioningDescription));
	}

	/**
	 * Sets the partitioning on the given stores.
	 *
	 * @param schemaDescription the schema description to update
	 * @param partitioningDescriptionByStoreName the partitioning to set by store name
	 * @return a new {@link IDatastoreSchemaDescription} with the partitioning set on the given {@link
	 *     IStoreDescription}.
	 */
	public static IDatastoreSchemaDescription setPartitioning(
			@NonNull final IDatastoreSchemaDescription schemaDescription,
			@NonNull final Map<String, String> partitioningDescriptionByStoreName) {
		// This is a mutable copy because entries are removed as their stores are found. The
		// caller's map is left untouched and may be immutable.
		final Map<String, String> partitioningDescriptions =
				new HashMap<>(partitioningDescriptionByStoreName);
		final List<IStoreDescription> newStoreDescriptions = new ArrayList<>();
		for (final IStoreDescription originalStoreDescription : schemaDescription.getTables()) {
			// Each entry is consumed the first time its store name is met, so the same name cannot
			// be applied twice.
			if (partitioningDescriptions.containsKey(originalStoreDescription.getName())) {
				final String partitioning =
						partitioningDescriptions.remove(originalStoreDescription.getName());
				newStoreDescriptions.add(
						StoreDescription.simpleBuilder(originalStoreDescription)
								.partitioning(PartitioningParser.parsePartitioning(partitioning))
								.build()
				);
			} else {
				newStoreDescriptions.add(originalStoreDescription);
			}
		}
		// Any entry still left names a store that is not in the schema. The whole call fails
		// rather than applying part of the changes.
		if (!partitioningDescriptions.isEmpty()) {
			throw new ConfigurationException(
					"Some partitioning descriptions refer to stores that do not exist: "
							+ partitioningDescriptions
							+ ".",
					"Remove the erroneous partitioning description."
			);
		}

		return new DatastoreSchemaDescription(
				newStoreDescriptions,
				schemaDescription.getJoins(),
				schemaDescription.getDictionaryGroups()
		);
	}

	/**
	 * Sets the numa node selector on the given stores.
	 *
	 * @param schemaDescription the schema description to update
	 * @param numaSelectorDescriptionByStoreName the numa node selector to set by store name
	 * @return a new {@link IDatastoreSchemaDescription} with the numa node selector set on the given {@link
	 *     IStoreDescription}.
	 */
	public static IDatastoreSchemaDescription setNumaSelector(
			@NonNull final IDatastoreSchemaDescription schemaDescription,
			@NonNull final Map<String, INumaSelectorDescription> numaSelectorDescriptionByStoreName) {
		// This is a mutable copy, so found stores can be removed. Any entry still left at the end
		// names an unknown store.
		final Map<String, INumaSelectorDescription> numaSelectorDescriptions =
				new HashMap<>(numaSelectorDescriptionByStoreName);
		final List<IStoreDescription> newStoreDescriptions = new ArrayList<>();
		for (final IStoreDescription originalStoreDescription : schemaDescription.getTables()) {
			if (numaSelectorDescriptions.containsKey(originalStoreDescription.getName())) {
				final INumaSelectorDescription numaSelectorDescription =
						numaSelectorDescriptions.remove(originalStoreDescription.getName());
				newStoreDescriptions.add(
						StoreDescription.simpleBuilder(originalStoreDescription)
								.numaNodeSelector(numaSelectorDescription)
								.build()
				);
			} else {
				newStoreDescriptions.add(originalStoreDescription);
			}
		}
		// Leftover entries mean no store has that name. No partial result is returned.
		if (!numaSelectorDescriptions.isEmpty()) {
			throw new ConfigurationException(
					"Some numa selector descriptions refer to stores that do not exist: "
							+ numaSelectorDescriptions
							+ ".",
					"Remove the erroneous numa selector description."
			);
		}

		return new DatastoreSchemaDescription(
				newStoreDescriptions,
				schemaDescription.getJoins(),
				schemaDescription.getDictionaryGroups()
		);
	}

	/**
	 * Sets the updateOnlyIfDifferent option on all stores that are referenced by other ones.
	 *
	 * @param schemaDescription the schema description to update
	 * @return a new {@link IDatastoreSchemaDescription} with the updateOnlyIfDifferent option set on
	 *     all the {@link IStoreDescription}.
	 */
	public static IDatastoreSchemaDescription updateOnlyIfDifferentReferencedStores(
			@NonNull final IDatastoreSchemaDescription schemaDescription) {
		// Only join targets count. A store that is only the source of joins gets false.
		final Set<String> referencedStores =
				schemaDescription.getJoins().stream()
						.map(ITableJoin::getTargetTableName)
						.collect(Collectors.toSet());
		final List<IStoreDescription> newStoreDescriptions = new ArrayList<>();
		for (final IStoreDescription originalStoreDescription : schemaDescription.getTables()) {
			// Every store is rebuilt. Stores that no join targets are set to false explicitly,
			// which overrides any earlier true.
			newStoreDescriptions.add(
					StoreDescription.simpleBuilder(originalStoreDescription)
							.updateOnlyIfDifferent(
									referencedStores.contains(originalStoreDescription.getName())
							)
							.build()
			);
		}

		return new DatastoreSchemaDescription(
				newStoreDescriptions,
				schemaDescription.getJoins(),
				schemaDescription.getDictionaryGroups()
		);
	}

	/**
	 * Sets the shouldCompressIndex option to true on all stores.
	 *
	 * @param schemaDescription the schema description to update
	 * @return a new {@link IDatastoreSchemaDescription} with index compression enabled on all the
	 *     {@link IStoreDescription}.
	 */
	public static IDatastoreSchemaDescription compressIndexes(
			@NonNull final IDatastoreSchemaDescription schemaDescription) {
		// Applied to every store without exception. A schema with no tables gives back an empty
		// one.
		final List<IStoreDescription> newStoreDescriptions = new ArrayList<>();
		for (final IStoreDescription originalStoreDescription : schemaDescription.getTables()) {
			newStoreDescriptions.add(
					StoreDescription.simpleBuilder(originalStoreDescription)
							.shouldCompressIndexes(true)
							.build()
			);
		}

		return new DatastoreSchemaDescription(
				newStoreDescriptions,
				schemaDescription.getJoins(),
				schemaDescription.getDictionaryGroups()
		);
	}

	/**
	 * Dictionarize all String fields of the underlying stores.
	 *
	 * @param schemaDescription the schema description to update
	 * @return a new {@link IDatastoreSchemaDescription} with selected {@link IFieldDescription} of
	 *     all the provided stores {@link IStoreDescription}.
	 */
	public static IDatastoreSchemaDescription dictionarizeStringFields(
			@NonNull final IDatastoreSchemaDescription schemaDescription) {
		// Selects fields by content type alone, in every store. The store name is not used.
		return dictionarizeFields(
				schemaDescription,
				(storeName, fieldDescription) ->
						fieldDescription.getType().getContentType() == ContentType.STRING);
	}

	/**
	 * Dictionarize the given fields of the underlying stores.
	 *
	 * @param schemaDescription the schema description to update
	 * @param fields the fields that should be dictionarized
	 * @return a new {@link IDatastoreSchemaDescription} with selected {@link IFieldDescription} of
	 *     all the provided stores {@link IStoreDescription}.
	 * @throws ConfigurationException if some of the fields do not exist
	 */
	public static IDatastoreSchemaDescription dictionarizeFields(
			@NonNull final IDatastoreSchemaDescription schemaDescription,
			@NonNull final Collection<StoreField> fields) {
		// The copy removes duplicate fields and is drained by the predicate below. What remains
		// afterwards names fields that no store has.
		final Set<StoreField> fieldsToDictionarize = new HashSet<>(fields);
		// The predicate has a side effect. remove returns true only the first time a store/field
		// pair is met, and that hit also marks the field as found.
		final IDatastoreSchemaDescription newSchemaDescription =
				dictionarizeFields(
						schemaDescription,
						(storeName, fieldDescription) ->
								fieldsToDictionarize.remove(
										new StoreField(storeName, fieldDescription.getName())));
		// A field from another store with the same name does not count. The pair must match both
		// store and field.
		if (!fieldsToDictionarize.isEmpty()) {
			final ConfigurationException error =
					new ConfigurationException(
							"Some fields could not be dictionarized.",
							"Check that those exist in the referenced stores.");
			// Attaches one suppressed exception for each missing field, so the whole list is
			// reported in one throw.
			for (final StoreField field : fieldsToDictionarize) {
				error.addSuppressed(
						new ConfigurationException(
								"Could not dictionarize the field "
										+ field.getName()
										+ " because the store "
										+ field.getStore()
										+ " has no field with this name.",
								"It usually happens when building a cube level based on a field that does not exist."));
			}
			throw error;
		}

		return newSchemaDescription;
	}

	/**
	 * For all fields matching the predicate, set dictionarize to true.
	 *
	 * @param schemaDescription the schema description to update
	 * @param shouldDictionarize predicate, on the store name and the field, selecting the fields to dictionarize
	 * @return a new {@link IDatastoreSchemaDescription} with selected {@link IFieldDescription} of
	 *     all the provided stores {@link IStoreDescription}.
	 */
	public static IDatastoreSchemaDescription dictionarizeFields(
			@NonNull final IDatastoreSchemaDescription schemaDescription,
			@NonNull final BiPredicate<String, IFieldDescription> shouldDictionarize) {
		// Every store is rebuilt, even if none of its fields match. Fields that do not match keep
		// their original description instance.
		final List<? extends IStoreDescription> newStoreDescriptions =
				schemaDescription.getTables().stream()
						.map(
								originalStoreDescription -> {
									final List<IFieldDescription> newFieldDescriptions =
											originalStoreDescription.getFields().stream()
													.map(
															originalFieldDescription ->
																	shouldDictionarize.test(
																			originalStoreDescription
																					.getName(),
																			originalFieldDescription)
																			? FieldDescription.from(
																					originalFieldDescription)
																			.isDictionarized(
																					true)
																			.build()
																			: originalFieldDescription)
													.toList();
									return StoreDescription.simpleBuilder(originalStoreDescription)
											.fields(newFieldDescriptions)
											.build();
								})
						.toList();

		return new DatastoreSchemaDescription(
				newStoreDescriptions, schemaDescription.getJoins(),
				schemaDescription.getDictionaryGroups());
	}

	/**
	 * Makes the given fields non-nullable and without support for empty strings.
	 *
	 * @param schemaDescription the schema description to update
	 * @param fields the fields that should be made non-nullable
	 * @return a new {@link IDatastoreSchemaDescription} with the given fields made non-nullable
	 * @throws ConfigurationException if some of the fields do not exist
	 */
	public static IDatastoreSchemaDescription makeNonNullable(@NonNull final IDatastoreSchemaDescription schemaDescription, @NonNull final Collection<StoreField> fields){
		// The set is drained as fields are matched, the same way as in dictionarizeFields.
		// Duplicates in the input collapse into one entry.
		final Set<StoreField> fieldsToMakeNonNullable = new HashSet<>(fields);
		final List<? extends IStoreDescription> newStoreDescriptions = schemaDescription.getTables().stream().map(originalStoreDescription -> {
			final List<IFieldDescription> newFieldDescriptions = originalStoreDescription.getFields().stream().map(originalFieldDescription ->
					fieldsToMakeNonNullable.remove(new StoreField(originalStoreDescription.getName(), originalFieldDescription.getName()))
					? FieldDescription.from(originalFieldDescription).nullable(false).supportEmptyString(false).build()
					: originalFieldDescription).toList();
			return StoreDescription.simpleBuilder(originalStoreDescription).fields(newFieldDescriptions).build();
		}).toList();

		// Built before the check. It is thrown away if any requested field was not found.
		final IDatastoreSchemaDescription newSchemaDescription = new DatastoreSchemaDescription(
				newStoreDescriptions, schemaDescription.getJoins(),
				schemaDescription.getDictionaryGroups());

		// Leftover pairs match no field of their store. The call fails as a whole, with one
		// suppressed exception per missing field.
		if (!fieldsToMakeNonNullable.isEmpty()) {
			final ConfigurationException error =
					new ConfigurationException(
							"Some fields could not be made non-nullable.",
							"Check that those exist in the referenced stores.");
			for (final StoreField field : fieldsToMakeNonNullable) {
				error.addSuppressed(
						new ConfigurationException(
								"Could not make the field "
										+ field.getName()
										+ " non-nullable because the store "
										+ field.getStore()
										+ " has no field with this name.",
								"It usually happens when building a cube level based on a field that does not exist."));
			}
			throw error;
		}

		return newSchemaDescription;
	}

}
