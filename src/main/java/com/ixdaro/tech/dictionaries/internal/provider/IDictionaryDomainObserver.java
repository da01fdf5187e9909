package com.ixdaro.tech.dictionaries.internal.provider;

import com.ixdaro.tech.dictionaries.internal.provider.impl.LocalDictionaryTransactionResult;

/**
 * Told of the dictionaries of its domain that a committed dictionary transaction created, changed
 * or deleted.
 */
public interface IDictionaryDomainObserver {

	/** Called once per committed transaction that touched the domain. */
	void onDictionaryUpdate(LocalDictionaryTransactionResult result);
}
