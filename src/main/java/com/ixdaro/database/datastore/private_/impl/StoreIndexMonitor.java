/*
 * Publishes the dictionaries behind an index's fields as JMX children. It holds the index's field
 * positions, the store metadata used to turn positions into field names, and the provider that
 * returns one dictionary per field position.
 */
package com.ixdaro.database.datastore.private_.impl;

import com.ixdaro.database.datastore.internal.IStoreMetadata;
import com.ixdaro.tech.core.internal.monitoring.JmxChildren;
import com.ixdaro.tech.dictionaries.api.IDictionary;
import com.ixdaro.tech.dictionaries.api.IDictionaryProvider;

import gnu.trove.TIntCollection;

import java.util.HashMap;
import java.util.Map;

/**
 * Class for {@link MultiVersionStoreMonitor} to extend store monitoring to JMX.
 *
 */
public class StoreIndexMonitor {

	final protected TIntCollection fieldPositions;
	final protected IStoreMetadata storeMetadata;
	final protected IDictionaryProvider storeDictionaries;

	public StoreIndexMonitor(final TIntCollection fieldPositions,
			final IStoreMetadata storeMetadata,
			final IDictionaryProvider storeDictionaries) {
		this.fieldPositions = fieldPositions;
		this.storeMetadata = storeMetadata;
		this.storeDictionaries = storeDictionaries;
	}

	protected IDictionary<?> getDictionary(int fieldIndex) {
		return storeDictionaries.getDictionary(fieldIndex);
	}

	@JmxChildren
	public Map<String, Object> getChildren() {
		final Map<String, Object> children = new HashMap<>();

		// With several fields, the dictionaries are nested in a map keyed by field name. Otherwise
		// the first position's dictionary is exposed directly under "Field dictionary".
		if (fieldPositions.size() > 1) {
			final Map<String, Object> fieldDictionaries = new HashMap<>();
			fieldPositions.forEach(fid -> {
				fieldDictionaries.put(storeMetadata.getStoreFormat().getRecordFormat().getFieldName(fid),
						getDictionary(fid));
				return true;
			});
			children.put("Field dictionaries", fieldDictionaries);
		} else {

			final int fieldIndex = fieldPositions.iterator().next();

			final IDictionary<?> dictionary = this.getDictionary(fieldIndex);
			children.put("Field dictionary", dictionary);
		}

		return children;
	}
}
