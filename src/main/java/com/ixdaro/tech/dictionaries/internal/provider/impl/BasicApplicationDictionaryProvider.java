package com.ixdaro.tech.dictionaries.internal.provider.impl;

import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;
import com.ixdaro.tech.dictionaries.internal.provider.IApplicationDictionaryProvider;
import com.ixdaro.tech.dictionaries.internal.provider.IDictionaryProviderTransaction;
import com.ixdaro.tech.dictionaries.internal.provider.IDomainDictionaryProvider;
import com.ixdaro.tech.dictionaries.internal.provider.IDomainKey;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The dictionaries of the application, changed through one transaction at a time.
 */
public class BasicApplicationDictionaryProvider implements IApplicationDictionaryProvider {

	/** The committed dictionaries. */
	protected volatile ProviderBase base = new ProviderBase();

	/** The domains, by key. */
	protected final Map<IDomainKey, DomainDictionaryProvider> domains = new ConcurrentHashMap<>();

	/** The transaction in progress, or null. */
	protected volatile DictionaryProviderTransaction transaction;

	@Override
	public IDomainDictionaryProvider getOrCreateDictionaryDomain(final IDomainKey domainKey) {
		return this.domains.computeIfAbsent(domainKey, key -> new DomainDictionaryProvider(key, this));
	}

	@Override
	public synchronized IDictionaryProviderTransaction getOrCreateTransaction() {
		if (this.transaction == null) {
			this.transaction = new DictionaryProviderTransaction(this);
		}
		return this.transaction;
	}

	/** @return the committed dictionary of the key */
	public Optional<IWritableDictionary<?>> getDictionary(final IApplicationDictionaryProvider.GlobalDictionaryKey key) {
		return this.base.getDictionary(key);
	}
}
