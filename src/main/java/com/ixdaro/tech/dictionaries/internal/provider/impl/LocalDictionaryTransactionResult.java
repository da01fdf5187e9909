package com.ixdaro.tech.dictionaries.internal.provider.impl;

import com.ixdaro.tech.dictionaries.internal.provider.IApplicationDictionaryProvider.IDomainDictionaryKey;

import java.util.Map;
import java.util.Set;

/**
 * What a committed dictionary transaction did to the dictionaries of one domain.
 *
 * @param impacts the impacts, by key of dictionary in the domain
 */
public record LocalDictionaryTransactionResult(Map<IDomainDictionaryKey, Set<ImpactType>> impacts) {
}
