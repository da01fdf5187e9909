package com.ixdaro.tech.dictionaries.internal.provider.impl;

import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;
import com.ixdaro.tech.dictionaries.internal.impl.DictionaryFactory;
import com.ixdaro.tech.dictionaries.internal.provider.IApplicationDictionaryProvider.GlobalDictionaryKey;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * One version of the dictionaries of the application: each key points to an entry (a
 * configuration and its dictionary, made on first use). Keys of merged dictionaries share one
 * entry. Entries are never changed in place, so a copy of the base is independent of it.
 */
public class ProviderBase {

	/** Makes the dictionaries. */
	protected static final DictionaryFactory FACTORY = new DictionaryFactory();

	/** The entries, by key. */
	protected final Map<GlobalDictionaryKey, Entry> entries;

	public ProviderBase() {
		this.entries = new HashMap<>();
	}

	protected ProviderBase(final Map<GlobalDictionaryKey, Entry> entries) {
		this.entries = new HashMap<>(entries);
	}

	/** @return a base holding the same dictionaries, that can change without changing the given one */
	public static ProviderBase copyOf(final ProviderBase base) {
		return new ProviderBase(base.entries);
	}

	/**
	 * Adds a dictionary.
	 *
	 * @param dictionary the dictionary to use, or null to make one from the configuration
	 * @return whether the key was new
	 */
	public boolean newDictionary(
			final GlobalDictionaryKey key,
			final DictionaryConfiguration config,
			final IWritableDictionary<?> dictionary) {
		if (this.entries.containsKey(key)) {
			return false;
		}
		this.entries.put(key, new Entry(config, dictionary));
		return true;
	}

	/** Gives the key (and the keys sharing its dictionary) a new dictionary of the configuration. */
	public void editDictionary(final GlobalDictionaryKey key, final DictionaryConfiguration config) {
		final Entry previous = this.entries.get(key);
		final Entry next = new Entry(config, null);
		if (previous == null) {
			this.entries.put(key, next);
		} else {
			this.entries.replaceAll((k, entry) -> entry == previous ? next : entry);
		}
	}

	/** Removes the key. */
	public void removeDictionary(final GlobalDictionaryKey key) {
		this.entries.remove(key);
	}

	/**
	 * Makes the keys of the other dictionary use the main one.
	 *
	 * @return the keys that changed dictionary, each with {@link ImpactType#CHANGED}
	 */
	public Map<GlobalDictionaryKey, Set<ImpactType>> mergeDictionaries(
			final GlobalDictionaryKey mainKey,
			final GlobalDictionaryKey otherKey) {
		final Entry main = this.entries.get(mainKey);
		final Entry other = this.entries.get(otherKey);
		if (main == null || other == null) {
			throw new IllegalArgumentException("Unknown dictionary: " + (main == null ? mainKey : otherKey));
		}
		final Map<GlobalDictionaryKey, Set<ImpactType>> impacts = new HashMap<>();
		if (main != other) {
			this.entries.replaceAll((key, entry) -> {
				if (entry == other) {
					impacts.put(key, Set.of(ImpactType.CHANGED));
					return main;
				}
				return entry;
			});
		}
		return impacts;
	}

	/** @return the dictionary of the key, made when first asked */
	public Optional<IWritableDictionary<?>> getDictionary(final GlobalDictionaryKey key) {
		final Entry entry = this.entries.get(key);
		return entry == null ? Optional.empty() : Optional.of(entry.getDictionary());
	}

	/** A configuration and its dictionary. */
	protected static final class Entry {

		protected final DictionaryConfiguration config;
		protected IWritableDictionary<?> dictionary;

		protected Entry(final DictionaryConfiguration config, final IWritableDictionary<?> dictionary) {
			this.config = config;
			this.dictionary = dictionary;
		}

		protected synchronized IWritableDictionary<?> getDictionary() {
			if (this.dictionary == null) {
				this.dictionary = FACTORY.createSingle(this.config.getFieldType(), this.config.getAllocationSettings());
			}
			return this.dictionary;
		}
	}
}
