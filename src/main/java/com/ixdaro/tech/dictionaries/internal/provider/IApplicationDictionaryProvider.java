package com.ixdaro.tech.dictionaries.internal.provider;

import java.util.Objects;

/**
 * The dictionaries of the application, grouped by domain.
 */
public interface IApplicationDictionaryProvider {

	/** @return the provider of the dictionaries of the domain, created when new */
	IDomainDictionaryProvider getOrCreateDictionaryDomain(IDomainKey domainKey);

	/** @return the dictionary transaction in progress, opened when there is none */
	IDictionaryProviderTransaction getOrCreateTransaction();

	/**
	 * @param kind the kind of the domain, e.g. {@code DATASTORE}
	 * @param id the id of the owner of the domain
	 * @return the key of the domain of this owner
	 */
	static IDomainKey createSpecificDomainName(final String kind, final String id) {
		return new DomainName(kind + "_" + id);
	}

	/** A domain key made of a name. */
	record DomainName(String name) implements IDomainKey {
		@Override
		public String toString() {
			return this.name;
		}
	}

	/** The key of a dictionary within its domain. */
	interface IDomainDictionaryKey {
	}

	/** The key of a dictionary in the application: its domain and its key there. */
	final class GlobalDictionaryKey {

		private final IDomainKey domainKey;
		private final IDomainDictionaryKey dictionaryKey;

		public GlobalDictionaryKey(final IDomainKey domainKey, final IDomainDictionaryKey dictionaryKey) {
			this.domainKey = domainKey;
			this.dictionaryKey = dictionaryKey;
		}

		public IDomainKey getDomainKey() {
			return this.domainKey;
		}

		public IDomainDictionaryKey getDictionaryKey() {
			return this.dictionaryKey;
		}

		@Override
		public boolean equals(final Object other) {
			return other instanceof GlobalDictionaryKey key
					&& Objects.equals(this.domainKey, key.domainKey)
					&& Objects.equals(this.dictionaryKey, key.dictionaryKey);
		}

		@Override
		public int hashCode() {
			return Objects.hash(this.domainKey, this.dictionaryKey);
		}

		@Override
		public String toString() {
			return this.domainKey + "/" + this.dictionaryKey;
		}
	}
}
