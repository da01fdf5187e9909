package com.ixdaro.tech.dictionaries.internal.provider.impl;

import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;
import com.ixdaro.tech.dictionaries.internal.provider.IApplicationDictionaryProvider.GlobalDictionaryKey;
import com.ixdaro.tech.dictionaries.internal.provider.IApplicationDictionaryProvider.IDomainDictionaryKey;
import com.ixdaro.tech.dictionaries.internal.provider.IDictionaryDomainObserver;
import com.ixdaro.tech.dictionaries.internal.provider.IDictionaryProviderTransaction;
import com.ixdaro.tech.dictionaries.internal.provider.IDomainKey;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Default implementation for use in {@link BasicApplicationDictionaryProvider}.
 * Behaves with snapshot semantic.
 */
public class DictionaryProviderTransaction implements IDictionaryProviderTransaction {

	private static final Logger LOGGER =
			Logger.getLogger(DictionaryProviderTransaction.class.getName());


	private static final String DICTIONARY_TRANSACTION_LOG = "Dictionary transaction on provider ";

	private static final String WITH_LOCAL_KEY_LOG = "  with local key : ";

	/**
	 * Parent provider of the transaction.
	 */
	protected final BasicApplicationDictionaryProvider parent;

	/**
	 * Copy of the base that will replace the one of the parent provider should the transaction be
	 * successful.
	 */
	protected final ProviderBase newBase;

	/**
	 * Summary of the impact that has been scheduled. The key of the maps corresponds to the global
	 * identifier of the dictionary (domain key, dictionary key), while the set describes all the
	 * actions performed on the dictionary within the (ongoing) transaction.
	 */
	protected Map<GlobalDictionaryKey, Set<ImpactType>> impact = new ConcurrentHashMap<>();

	/**
	 * Observers of the domains that were registered in the {@link #parent provider} when the
	 * transaction started.
	 */
	protected final Map<IDomainKey, List<IDictionaryDomainObserver>> observers = new HashMap<>();

	/**
	 * Atomic flag that indicates whether the transaction has been either {@link #commit() committed}
	 * or {@link #rollback() rollbacked}, or closed.
	 */
	private final AtomicBoolean applied = new AtomicBoolean(false);

	/**
	 * Create a new transaction based on the specified provider.
	 *
	 * @param provider  Provider on which to base the transaction.
	 */
	public DictionaryProviderTransaction(final BasicApplicationDictionaryProvider provider) {
		this.parent = provider;
		// All changes go to this private copy, so the parent keeps serving its old base until
		// commit swaps the reference.
		this.newBase = ProviderBase.copyOf(provider.base);
		// Observers are copied once, here. Observers registered later, or on domains added later,
		// are not notified by this transaction.
		provider.domains.forEach((domainKey, domain) -> observers.put(domainKey, List.copyOf(domain.observers)));

		if (LOGGER.isLoggable(Level.FINE)) {
			LOGGER.fine("Opened dictionary transaction on provider " + provider +
					" with the following domains : " + provider.domains.keySet());
		}
	}

	@Override
	public void newDictionary(
			final IDomainKey domainKey,
			final IDomainDictionaryKey dictionaryKey,
			final DictionaryConfiguration config) {
		logDictionaryOperation(" - New dictionary request for domain : :", domainKey, dictionaryKey);
		final GlobalDictionaryKey key = new GlobalDictionaryKey(domainKey, dictionaryKey);
		// CREATE is only recorded when the base reports an actual creation. If the call returns
		// false, the impact map is left unchanged.
		final boolean creation = newBase.newDictionary(key, config, null);

		if (creation) {
			this.impact.computeIfAbsent(key, ignored -> new HashSet<>()).add(ImpactType.CREATE);
		}

	}

	/**
	 * Log an operation on the given dictionary.
	 * @param requestType   String describing the event.
	 * @param domainKey      The domain of the targeted dictionary.
	 * @param dictionaryKey The key of the targeted dictionary within its domain.
	 */
	private void logDictionaryOperation(
			final String requestType,
			final IDomainKey domainKey,
			final IDomainDictionaryKey dictionaryKey) {
		if (LOGGER.isLoggable(Level.FINE)) {
			final StringBuilder sb = new StringBuilder()
					.append(DICTIONARY_TRANSACTION_LOG).append(parent)
					.append(requestType).append(domainKey)
					.append(WITH_LOCAL_KEY_LOG).append(dictionaryKey);
			LOGGER.fine(sb.toString());

		}
	}

	@Override
	public void editDictionary(
			final IDomainKey domainKey,
			final IDomainDictionaryKey dictionaryKey,
			final DictionaryConfiguration configuration
	) {
		logDictionaryOperation(" - Edit request for domain : :", domainKey, dictionaryKey);
		final GlobalDictionaryKey key = new GlobalDictionaryKey(domainKey, dictionaryKey);
		this.newBase.editDictionary(key, configuration);
		// CHANGED is recorded whenever this method is called, whatever the edit did.
		this.impact.computeIfAbsent(key, ignored -> new HashSet<>()).add(ImpactType.CHANGED);
	}

	@Override
	public void removeDictionary(
			final IDomainKey domainKey,
			final IDomainDictionaryKey dictionaryKey) {
		logDictionaryOperation(" - Edit request for domain : :", domainKey, dictionaryKey);
		final GlobalDictionaryKey key = new GlobalDictionaryKey(domainKey, dictionaryKey);
		this.newBase.removeDictionary(key);
		// If the dictionary was created in this transaction, its whole entry is dropped
		// and no DELETED is recorded. For example, a create followed by a remove broadcasts
		// nothing.
		if(this.impact.getOrDefault(key, Set.of()).contains(ImpactType.CREATE)){
			this.impact.remove(key);
		} else {
			this.impact.put(key, new HashSet<>(Set.of(ImpactType.DELETED)));
		}

	}

	@Override
	public void mergeDictionaries(final GlobalDictionaryKey mainKey,
									 final GlobalDictionaryKey otherKey) {
		if (LOGGER.isLoggable(Level.FINE)) {
			LOGGER.fine(DICTIONARY_TRANSACTION_LOG + parent +
					" : Merge request for dictionary :" + otherKey +
					"  into the dictionary of : " + mainKey);
		}
		// The merge reports impacts per global key. These are added to any impacts already
		// recorded for that key.
		this.newBase.mergeDictionaries(mainKey, otherKey)
				.forEach(
						(externalKey, impacts) -> impact.computeIfAbsent(externalKey,
								ignored -> new HashSet<>()).addAll(impacts));
	}

	@Override
	public boolean hasChanged(final GlobalDictionaryKey key) {
		final Set<ImpactType> dicImpact = this.impact.getOrDefault(key, Set.of());
		// A dictionary created in this transaction reports false even after edits. A dictionary
		// that is only deleted also reports false.
		return dicImpact.contains(ImpactType.CHANGED) && !dicImpact.contains(ImpactType.CREATE);
	}

	@Override
	public void commit() {
		if (LOGGER.isLoggable(Level.FINE)) {
			final StringBuilder sb = new StringBuilder()
					.append(DICTIONARY_TRANSACTION_LOG).append(parent)
					.append(" : Commit transaction with effective impact :").append(System.lineSeparator())
					.append(this.impact.toString());
			LOGGER.fine(sb.toString());
		}
		// The flag is set before any work is done. A second commit or rollback throws, and a later
		// close does nothing.
		if (!this.applied.compareAndSet(false, true)) {
			throw new IllegalStateException("Multiple commits/rollbacks to this transaction");
		}

		// Created dictionaries are resolved against the new base before it is published. If one is
		// missing, orElseThrow throws before the swap, but the flag is already set.
		this.forceDictionariesInstantiation();
		// The base is swapped before broadcasting, so observers that query the parent during
		// notification see the new dictionaries.
		this.parent.base = newBase;
		this.broadcastUpdate();
		this.parent.transaction = null;

	}

	/**
	 * Broadcast the impact of the transaction to the listening domains.
	 */
	private void broadcastUpdate() {
		// Groups the impacts by domain. For example, (A,x), (A,y), (B,z) become A→{x,y} and B→{z}.
		// Global keys are unique, so toMap never sees a duplicate dictionary key.
		final Map<IDomainKey, Map<IDomainDictionaryKey, Set<ImpactType>>> impactPerDomain = this.impact
				.entrySet()
				.stream()
				.collect(
						Collectors.groupingBy(entry -> entry.getKey().getDomainKey(),
								Collectors.toMap(
										entry -> entry.getKey().getDictionaryKey(),
										Entry::getValue)));

		impactPerDomain.forEach((domainKey, domainImpact) -> {
			final LocalDictionaryTransactionResult result =
					new LocalDictionaryTransactionResult(domainImpact);
			// A domain with no observer snapshot gets nothing.
			this.observers
					.getOrDefault(domainKey,  Collections.emptyList())
					.forEach(domain -> domain.onDictionaryUpdate(result));
		});


	}

	@Override
	public void rollback() {
		if (this.applied.compareAndSet(false, true)) {
			this.doRollBack();
		} else {
			throw new IllegalStateException("Multiple commits/rollbacks to this transaction");
		}
	}

	private void doRollBack() {
		if (LOGGER.isLoggable(Level.FINE)) {
			final StringBuilder sb = new StringBuilder()
					.append(DICTIONARY_TRANSACTION_LOG).append(parent).append(" : Rolled back ongoing transaction");
			LOGGER.fine(sb.toString());
		}
		this.parent.transaction = null;
		// The parent's base was never modified, so discarding these maps is all a rollback needs.
		this.impact.clear();
		this.observers.clear();
	}

	/**
	 * Force the instantiation of all the created dictionaries.
	 */
	private void forceDictionariesInstantiation() {
		// The builder is only filled at FINE. With no creations, an empty message is logged.
		final StringBuilder sb = new StringBuilder();
		this.impact
				.entrySet()
				.stream()
				.filter(entry -> entry.getValue().contains(ImpactType.CREATE))
				.map(Entry::getKey)
				.forEach(
						globalKey -> {
							final IWritableDictionary<?> d = this.newBase.getDictionary(globalKey).orElseThrow();
							if (LOGGER.isLoggable(Level.FINE)) {
								// The separator goes between entries only, never before the first
								// one.
								if (!sb.isEmpty()) { sb.append(System.lineSeparator()); }
								sb.append(DICTIONARY_TRANSACTION_LOG).append(parent).append(" Instantiated key:")
										.append(globalKey)
										.append(System.lineSeparator())
										.append("\t")
										.append("Instance : ")
										.append(d.getClass().getName())
										.append("@")
										.append(Integer.toHexString(d.hashCode()));
							}

						});
		if (LOGGER.isLoggable(Level.FINE)) {
			LOGGER.fine(sb.toString());
		}

	}

	@Override
	public void close() {
		// Unlike rollback, close is silent if the transaction was already committed or rolled
		// back.
		if (this.applied.compareAndSet(false, true)) {
			this.doRollBack();
		}

	}
}
