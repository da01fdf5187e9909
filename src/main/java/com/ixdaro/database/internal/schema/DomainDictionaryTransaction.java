/*
 * Binds a dictionary-provider transaction to one database's dictionary domain, so callers name
 * dictionaries by field alone. Every call forwards to the wrapped transaction, and each field key
 * is paired with the domain key fixed at construction. Creating and editing pass the domain and
 * field key as separate arguments, while merging first turns both field keys into global keys.
 * Commit and rollback are forwarded unchanged.
 */
package com.ixdaro.database.internal.schema;

import com.ixdaro.tech.dictionaries.internal.provider.IApplicationDictionaryProvider;
import com.ixdaro.tech.dictionaries.internal.provider.IDictionaryProviderTransaction;
import com.ixdaro.tech.dictionaries.internal.provider.IDomainKey;
import com.ixdaro.tech.dictionaries.internal.provider.impl.DictionaryConfiguration;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

/**
 * {@link IDomainDictionaryTransaction} on a transaction of the dictionary provider, within one
 * dictionary domain.
 */
@RequiredArgsConstructor
public class DomainDictionaryTransaction implements IDomainDictionaryTransaction {

	/** The transaction of the dictionary provider. */
	@NonNull
	private final IDictionaryProviderTransaction transaction;

	/** The dictionary domain of the database. */
	@NonNull
	private final IDomainKey domainKey;

	@Override
	public void newDictionary(final FieldDomainDictionaryKey key, final DictionaryConfiguration config) {
		// The domain key is passed as its own argument here, unlike in merging, which takes
		// combined global keys.
		this.transaction.newDictionary(this.domainKey, key, config);
	}

	@Override
	public void editDictionary(final FieldDomainDictionaryKey key, final DictionaryConfiguration config) {
		this.transaction.editDictionary(this.domainKey, key, config);
	}

	@Override
	public void mergeDictionaries(final FieldDomainDictionaryKey mainKey, final FieldDomainDictionaryKey otherKey) {
		// Both keys get this transaction's domain, so only dictionaries of fields of this database
		// can be merged.
		this.transaction.mergeDictionaries(toGlobalDictionaryKey(mainKey), toGlobalDictionaryKey(otherKey));
	}

	@Override
	public IApplicationDictionaryProvider.GlobalDictionaryKey toGlobalDictionaryKey(final FieldDomainDictionaryKey key) {
		return new IApplicationDictionaryProvider.GlobalDictionaryKey(this.domainKey, key);
	}

	@Override
	public void commit() {
		this.transaction.commit();
	}

	@Override
	public void rollback() {
		this.transaction.rollback();
	}
}
