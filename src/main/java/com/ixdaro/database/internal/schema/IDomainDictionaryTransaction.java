package com.ixdaro.database.internal.schema;

import com.ixdaro.tech.dictionaries.internal.provider.IApplicationDictionaryProvider;
import com.ixdaro.tech.dictionaries.internal.provider.impl.DictionaryConfiguration;

/**
 * Changes to the dictionaries of the fields of one database, applied together on commit.
 */
public interface IDomainDictionaryTransaction {

	/**
	 * @param key the field
	 * @param config the configuration of its new dictionary
	 */
	void newDictionary(FieldDomainDictionaryKey key, DictionaryConfiguration config);

	/**
	 * @param key the field
	 * @param config the new configuration of its dictionary
	 */
	void editDictionary(FieldDomainDictionaryKey key, DictionaryConfiguration config);

	/**
	 * Makes two fields share one dictionary.
	 *
	 * @param mainKey the field whose dictionary is kept
	 * @param otherKey the field that takes it
	 */
	void mergeDictionaries(FieldDomainDictionaryKey mainKey, FieldDomainDictionaryKey otherKey);

	/**
	 * @param key the field
	 * @return the key of its dictionary in the application dictionary provider
	 */
	IApplicationDictionaryProvider.GlobalDictionaryKey toGlobalDictionaryKey(FieldDomainDictionaryKey key);

	/** Applies the changes. */
	void commit();

	/** Drops the changes. */
	void rollback();
}
