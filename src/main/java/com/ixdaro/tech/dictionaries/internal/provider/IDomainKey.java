package com.ixdaro.tech.dictionaries.internal.provider;

/**
 * The key of a dictionary domain: a group of dictionaries (e.g. those of one datastore).
 */
public interface IDomainKey {
}
