package com.ixdaro.database.datastore.private_.impl;

import com.ixdaro.database.datastore.api.description.IDuplicateKeyHandler;
import com.ixdaro.database.datastore.api.description.IStoreDescriptionBuilder;
import com.ixdaro.database.datastore.private_.IMultiVersionRecordSet;
import com.ixdaro.database.datastore.private_.IPartitionContentFactory;
import com.ixdaro.database.datastore.private_.index.impl.SecondaryIndexesPartitionFactory;
import com.ixdaro.database.datastore.private_.index.impl.UniqueIndexesPartitionFactory;
import com.ixdaro.database.datastore.private_.reference.IConcreteReferenceFactory;
import com.ixdaro.tech.dictionaries.api.IDictionaryProvider;

import java.util.List;
import java.util.Objects;
import java.util.Properties;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.experimental.FieldDefaults;
import lombok.experimental.NonFinal;

/**
 * Data structure holding the internals of a store.
 *
 */
@FieldDefaults(level = AccessLevel.PROTECTED, makeFinal = true)
public class StoreInternals {

	/** Information about dictionary association. */
	IDictionaryProvider dictionaryProvider;

	/** The position of the key index. */
	@Getter
	int keyIndexPosition;

	/** Factory for creating unique indexes. */
	@Getter
	UniqueIndexesPartitionFactory uniqueIndexesFactory;

	/** Factory for creating non unique indexes. */
	@Getter
	SecondaryIndexesPartitionFactory secondaryIndexesFactory;

	/** Factories for creating references. */
	@NonFinal
	List<IConcreteReferenceFactory> referencesFactories;

	/** Factory for creating chunked record sets. */
	@Getter
	IPartitionContentFactory<IMultiVersionRecordSet> recordSetFactory;

	/** Properties of the store. */
	@Getter
	Properties properties;

	@Getter
	IDuplicateKeyHandler duplicateKeyHandler;

	@Getter
	IStoreDescriptionBuilder.IRemoveUnknownKeyListener removeUnknownKeyListener;

	/**
	 * Constructor.
	 *
	 * @param dictionaryProvider
	 *            information about dictionaries
	 * @param duplicateKeyHandler
	 *            action to take in case of duplicated key
	 * @param removeUnknownKeyListener
	 *            action to take when trying to delete an unknown key
	 * @param properties
	 *            store properties
	 * @param uniqueIndexesFactory
	 *            unique index factory
	 * @param secondaryIndexesFactory
	 *            secondary index factory
	 * @param keyIndexPosition
	 *            key index position
	 * @param recordSetFactory
	 *            chunked record set factory
	 * @param referencesFactories
	 *            reference factories
	 */
	public StoreInternals(final IDictionaryProvider dictionaryProvider,
						  final IDuplicateKeyHandler duplicateKeyHandler,
						  final IStoreDescriptionBuilder.IRemoveUnknownKeyListener removeUnknownKeyListener,
						  final Properties properties,
						  final UniqueIndexesPartitionFactory uniqueIndexesFactory,
						  final SecondaryIndexesPartitionFactory secondaryIndexesFactory,
						  final int keyIndexPosition,
						  final IPartitionContentFactory<IMultiVersionRecordSet> recordSetFactory,
						  final List<IConcreteReferenceFactory> referencesFactories) {
		// Lombok makes every field protected and final, except the @NonFinal list, and generates
		// getters for the @Getter fields. Only referencesFactories is null-checked; the other
		// arguments are stored as given, null included.
		this.dictionaryProvider = dictionaryProvider;
		this.duplicateKeyHandler = duplicateKeyHandler;
		this.removeUnknownKeyListener = removeUnknownKeyListener;
		this.properties = properties;
		this.keyIndexPosition = keyIndexPosition;
		this.uniqueIndexesFactory = uniqueIndexesFactory;
		this.secondaryIndexesFactory = secondaryIndexesFactory;
		this.recordSetFactory = recordSetFactory;
		// The list is kept as passed, not copied, so later changes by the caller show through
		// getReferenceFactory and getReferenceCount.
		this.referencesFactories = Objects.requireNonNull(referencesFactories, "referencesFactories");
	}

	/**
	 * @return the dictionary provider
	 */
	public IDictionaryProvider getDictionaryProvider() {
		return dictionaryProvider;
	}

	/**
	 * Valid positions run from 0 to getReferenceCount() - 1; others make the list throw
	 * IndexOutOfBoundsException.
	 */
	public IConcreteReferenceFactory getReferenceFactory(int referencePosition) {
		return this.referencesFactories.get(referencePosition);
	}

	public int getReferenceCount() {
		return referencesFactories.size();
	}
}
