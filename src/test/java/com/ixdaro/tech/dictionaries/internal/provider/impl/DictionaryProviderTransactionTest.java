/*
 * Checks that dictionary changes made inside a domain provider's transaction become visible only
 * after commit. Each committed transaction hands its observers one
 * LocalDictionaryTransactionResult carrying the impact types per key. A rolled-back transaction
 * changes neither the dictionaries nor the observed results. Merging two keys makes both resolve
 * to the same dictionary instance. Editing and then removing a dictionary within one transaction
 * is reported as a single DELETED impact.
 */
package com.ixdaro.tech.dictionaries.internal.provider.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixdaro.tech.chunks.api.types.FieldType;
import com.ixdaro.tech.dictionaries.internal.provider.IApplicationDictionaryProvider;
import com.ixdaro.tech.dictionaries.internal.provider.IApplicationDictionaryProvider.GlobalDictionaryKey;
import com.ixdaro.tech.dictionaries.internal.provider.IApplicationDictionaryProvider.IDomainDictionaryKey;
import com.ixdaro.tech.dictionaries.internal.provider.IDictionaryProviderTransaction;
import com.ixdaro.tech.dictionaries.internal.provider.IDomainDictionaryProvider;
import com.ixdaro.tech.dictionaries.internal.provider.IDomainKey;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class DictionaryProviderTransactionTest {

	@Test
	void committedDictionariesAreSharedAndObservedRolledBackOnesAreNot() {
		final BasicApplicationDictionaryProvider provider = new BasicApplicationDictionaryProvider();
		// Each test builds its own provider and domain, so no dictionaries or observers carry over
		// between tests.
		final IDomainKey domain = IApplicationDictionaryProvider.createSpecificDomainName("DATASTORE", "1");
		final IDomainDictionaryProvider domainProvider = provider.getOrCreateDictionaryDomain(domain);
		final List<LocalDictionaryTransactionResult> seen = new ArrayList<>();
		// seen receives each result handed to the observer in order, so its size counts the
		// reported transactions and its indexes pick out each one.
		domainProvider.addObserver(seen::add);
		// Each anonymous instance is its own object, so first and second act as two separate
		// dictionary keys.
		final IDomainDictionaryKey first = new IDomainDictionaryKey() {};
		final IDomainDictionaryKey second = new IDomainDictionaryKey() {};

		// try-with-resources closes the transaction once it has been committed or rolled back.
		try (IDictionaryProviderTransaction transaction = domainProvider.getOrCreateTransaction()) {
			transaction.newDictionary(domain, first, FieldType.ofString(""));
			transaction.newDictionary(domain, second, FieldType.ofString(""));
			// The domain provider still shows the committed state, which does not yet contain
			// first.
			assertTrue(domainProvider.getDictionary(first).isEmpty(), "not visible before the commit");
			transaction.commit();
		}
		// The first reported transaction marks first as created.
		assertEquals(Set.of(ImpactType.CREATE), seen.get(0).impacts().get(first));

		try (IDictionaryProviderTransaction transaction = domainProvider.getOrCreateTransaction()) {
			transaction.removeDictionary(domain, first);
			// After rollback the removal is dropped: first is still present, and seen still holds
			// only the earlier commit's result.
			transaction.rollback();
		}
		assertTrue(domainProvider.getDictionary(first).isPresent());
		assertEquals(1, seen.size());

		try (IDictionaryProviderTransaction transaction = domainProvider.getOrCreateTransaction()) {
			// After the merge, second counts as changed in the transaction, and on commit both
			// keys resolve to the same dictionary.
			transaction.mergeDictionaries(new GlobalDictionaryKey(domain, first), new GlobalDictionaryKey(domain, second));
			assertTrue(transaction.hasChanged(new GlobalDictionaryKey(domain, second)));
			transaction.commit();
		}
		assertSame(domainProvider.getDictionary(first).orElseThrow(), domainProvider.getDictionary(second).orElseThrow());
	}

	@Test
	void removingAnEditedDictionaryIsObservedAsDeleted() {
		final BasicApplicationDictionaryProvider provider = new BasicApplicationDictionaryProvider();
		final IDomainKey domain = IApplicationDictionaryProvider.createSpecificDomainName("DATASTORE", "1");
		final IDomainDictionaryProvider domainProvider = provider.getOrCreateDictionaryDomain(domain);
		final List<LocalDictionaryTransactionResult> seen = new ArrayList<>();
		domainProvider.addObserver(seen::add);
		final IDomainDictionaryKey key = new IDomainDictionaryKey() {};
		try (IDictionaryProviderTransaction transaction = domainProvider.getOrCreateTransaction()) {
			transaction.newDictionary(domain, key, FieldType.ofString(""));
			transaction.commit();
		}

		try (IDictionaryProviderTransaction transaction = domainProvider.getOrCreateTransaction()) {
			// The edit is followed by a removal in the same transaction, and the reported impact
			// for the key is DELETED alone.
			transaction.editDictionary(domain, key, new DictionaryConfiguration(FieldType.ofString(""), null));
			transaction.removeDictionary(domain, key);
			transaction.commit();
		}
		assertTrue(domainProvider.getDictionary(key).isEmpty());
		// Index 1 is the second committed transaction, the one that edited and removed the key.
		assertEquals(Set.of(ImpactType.DELETED), seen.get(1).impacts().get(key));
	}
}
