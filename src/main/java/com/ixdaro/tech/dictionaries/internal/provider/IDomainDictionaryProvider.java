package com.ixdaro.tech.dictionaries.internal.provider;

import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;
import com.ixdaro.tech.dictionaries.internal.provider.IApplicationDictionaryProvider.IDomainDictionaryKey;

import java.util.Optional;

/**
 * The dictionaries of one domain, by their key in the domain.
 */
public interface IDomainDictionaryProvider {

	/** @return the key of the domain */
	IDomainKey getDomainKey();

	/** @return the dictionary transaction in progress, opened when there is none */
	IDictionaryProviderTransaction getOrCreateTransaction();

	/** @return the dictionary of the key, empty when the domain has none */
	Optional<IWritableDictionary<?>> getDictionary(IDomainDictionaryKey localKey);

	/** @return whether the observer was added */
	boolean addObserver(IDictionaryDomainObserver observer);

	/** @return whether the observer was removed */
	boolean removeObserver(IDictionaryDomainObserver observer);
}
