package com.ixdaro.tech.dictionaries.internal.provider.impl;

import com.ixdaro.tech.core.internal.log.MessagesComposer;
import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;
import com.ixdaro.tech.dictionaries.internal.provider.IApplicationDictionaryProvider.GlobalDictionaryKey;
import com.ixdaro.tech.dictionaries.internal.provider.IApplicationDictionaryProvider.IDomainDictionaryKey;
import com.ixdaro.tech.dictionaries.internal.provider.IDictionaryDomainObserver;
import com.ixdaro.tech.dictionaries.internal.provider.IDictionaryProviderTransaction;
import com.ixdaro.tech.dictionaries.internal.provider.IDomainDictionaryProvider;
import com.ixdaro.tech.dictionaries.internal.provider.IDomainKey;

import jakarta.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.Getter;

/**
 * Implementation of {@link IDomainDictionaryProvider} that exclusively act as a wrapper on a
 * global dictionary provider.
 */
public class DomainDictionaryProvider implements IDomainDictionaryProvider {

	private static final Logger LOGGER = MessagesComposer.getLogger(DomainDictionaryProvider.class);

	/**
	 * Global provider that will be used to serve the dictionary requests.
	 */
	protected final BasicApplicationDictionaryProvider globalProvider;

	/**
	 * List of observers that will be notified of any modification.
	 */
	protected final List<IDictionaryDomainObserver> observers = new ArrayList<>();


	/**
	 * Domain key of this provider.
	 */
	@Getter
	protected final IDomainKey domainKey;

	/**
	 * Construct a domain provider based on the provided infrastructure for the delegation.
	 *
	 * @param key key of the managed domain
	 * @param globalProvider global dictionary provider object to which all queries will actually be
	 *      forwarded.
	 */
	public DomainDictionaryProvider(
			final IDomainKey key, final BasicApplicationDictionaryProvider globalProvider) {
		this.domainKey = key;
		this.globalProvider = globalProvider;
	}

	@Override
	public IDictionaryProviderTransaction getOrCreateTransaction() {
		// Every domain shares the global provider's transaction. There is no per-domain
		// transaction.
		return this.globalProvider.getOrCreateTransaction();
	}

	@Override
	public boolean addObserver(final IDictionaryDomainObserver observer) {
		// This is a list, so the same observer can be added twice. Remove only drops its first
		// occurrence.
		return this.observers.add(observer);
	}

	@Override
	public boolean removeObserver(IDictionaryDomainObserver observer) {
		return this.observers.remove(observer);
	}

	@Override
	public Optional<IWritableDictionary<?>> getDictionary(@Nullable final IDomainDictionaryKey localKey) {
		// A null local key is still wrapped and forwarded. The global provider decides the result.
		final Optional<IWritableDictionary<?>> fetchedDictionary =
				this.globalProvider.getDictionary(new GlobalDictionaryKey(this.domainKey, localKey));
		logDictionaryInfo(localKey, fetchedDictionary);
		return fetchedDictionary;
	}

	private void logDictionaryInfo(@Nullable IDomainDictionaryKey localKey, Optional<IWritableDictionary<?>> fetchedDictionary) {
		// Returns early so that the message is never built when FINE is off.
		if(!LOGGER.isLoggable(Level.FINE)) { return; }
		final StringBuilder sb = new StringBuilder();
		sb.append("Dictionary provider for domain ").append(this.getDomainKey())
				.append(" was asked for the dictionary matching the local key : ")
				.append(localKey == null ? "null" : localKey.toString())
				.append(System.lineSeparator())
				.append("\t")
				.append("Obtained : ");
		if(fetchedDictionary.isEmpty()){
			sb.append("[404] : No such dictionary");
		} else {
			final IWritableDictionary<?> dico = fetchedDictionary.get();
			sb.append(dico.getClass().getName())
				.append("@")
				.append(Integer.toHexString(dico.hashCode()));
			// Contents are appended only at FINEST, but the message is still written at FINE.
			if(LOGGER.isLoggable(Level.FINEST)) {
				sb.append(System.lineSeparator())
						.append("\t")
						.append("Containing : ")
						.append(dico.getFirstElements());
			}
		}
		LOGGER.fine(sb.toString());
	}
}
