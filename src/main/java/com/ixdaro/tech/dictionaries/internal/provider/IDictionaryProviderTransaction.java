package com.ixdaro.tech.dictionaries.internal.provider;

import com.ixdaro.tech.chunks.api.types.IFieldType;
import com.ixdaro.tech.dictionaries.internal.provider.IApplicationDictionaryProvider.GlobalDictionaryKey;
import com.ixdaro.tech.dictionaries.internal.provider.IApplicationDictionaryProvider.IDomainDictionaryKey;
import com.ixdaro.tech.dictionaries.internal.provider.impl.DictionaryConfiguration;

/**
 * Transaction object which records the effect on the dictionaries of the instructions
 * towards the provider. Once the final state is decided, {@link #commit() commit} should
 * be used to publish the changes, or {@link #rollback() rollback} should be used to cancel them.
 * Only one of these two operations can be performed, and only once per transaction.
 * <p>
 * If this transaction object is closed using another method first (via {@link
 * #close() close} for instance),
 * then it is equivalent to {@link IDictionaryProviderTransaction#rollback() rolling back} the
 * transaction.
 */
public interface IDictionaryProviderTransaction extends AutoCloseable {

	/**
	 * Create a new dictionary.
	 *
	 * @param domainKey         The key of the domain that will use the dictionary.
	 * @param dictionaryKey     The key of the dictionary. Its uniqueness is only required within
	 *                          the domain.
	 * @param fieldType         The field type of the new dictionary.
	 */
	default void newDictionary(
		IDomainKey domainKey,
		IDomainDictionaryKey dictionaryKey,
		IFieldType fieldType) {
		// Delegates with a configuration built from the field type alone, passing null as its
		// second argument. What that null means is left to DictionaryConfiguration.
		newDictionary(domainKey, dictionaryKey, new DictionaryConfiguration(fieldType, null));
	}

	/**
	 * Create a new dictionary.
	 *
	 * @param domainKey         The key of the domain that will use the dictionary.
	 * @param dictionaryKey     The key of the dictionary. Its uniqueness is only required within
	 *                          the domain.
	 * @param config            A {@link DictionaryConfiguration configuration} object for the
	 * 	                        new dictionary.
	 */
	void newDictionary(
		IDomainKey domainKey,
		IDomainDictionaryKey dictionaryKey,
		DictionaryConfiguration config);

	/**
	 * Update an existing dictionary.
	 *
	 * @param domainKey         The key of the domain that uses the dictionary.
	 * @param dictionaryKey     The key of the targeted dictionary. Its uniqueness is only required
	 *                          within the domain.
	 * @param config            A {@link DictionaryConfiguration configuration} object for the
	 *                          edited dictionary.
	 */
	void editDictionary(
		IDomainKey domainKey,
		IDomainDictionaryKey dictionaryKey,
		DictionaryConfiguration config);

	/**
	 * Remove an existing dictionary.
	 *
	 * @param domainKey         The key of the domain that used the dictionary.
	 * @param dictionaryKey     The key of the targeted dictionary. Its uniqueness is only required
	 *                          within the domain.
	 */
	void removeDictionary(IDomainKey domainKey, IDomainDictionaryKey dictionaryKey);

	/**
	 * Merge two dictionaries. The data from the second will be loaded into the first and the
	 * second key will be bound to the first dictionary.
	 *
	 * @param mainKey   The key of the first dictionary.
	 * @param otherKey  The key of the dictionary to merge in the first one.
	 */
	void mergeDictionaries(GlobalDictionaryKey mainKey, GlobalDictionaryKey otherKey);

	/**
	 * @param key   The global key of a potentially existing dictionary.
	 * @return {@code true} iff the ongoing transaction planned to have an impact on the designated
	 * dictionary (under assumption that it already exists {@code false} otherwise).
	 */
	boolean hasChanged(GlobalDictionaryKey key);

	/**
	 * Apply all the instructions and broadcast the changes to the listeners.
	 */
	void commit();

	/**
	 * Undo all the instructions.
	 */
	void rollback();

	/**
	 * Rollback the planned instructions if needed, without broadcasting anything.
	 * <p>
	 * Intended to be used in a "try-with-resources" block where final {@link #commit()} or {@link
	 * #rollback()} has been omitted.
	 */
	@Override
	void close();
}
