package com.ixdaro.database.datastore.private_.arrays;

import com.ixdaro.tech.chunks.api.arrays.IArrayReader;
import com.ixdaro.tech.dictionaries.api.IDictionary;

/**
 * Implementation of {@link ADictionaryProxyReadableArray} that intercepts reads for a dictionarized field to return the data in the dictionary.
 * This avoids having to apply the dictionary for every column in the query whenever we need to return a dictionarized field
 * in the result.
 *
 */
public class DictionaryProxyReadableArray extends ADictionaryProxyReadableArray<IArrayReader, IDictionary<Object>> {

	/**
	 * Constructor.
	 */
	public DictionaryProxyReadableArray(IDictionary<Object>[] dictionaries) {
		// Entry i applies to field i. A null entry reads the underlying value directly.
		super(dictionaries);
	}
}
