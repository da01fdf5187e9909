package com.ixdaro.database.datastore.private_.impl;

import com.ixdaro.database.datastore.private_.index.IMultiVersionRecordIndex;
import com.ixdaro.tech.core.internal.monitoring.JmxAttribute;
import com.ixdaro.tech.dictionaries.api.IDictionary;
import com.ixdaro.tech.dictionaries.api.IDictionaryProvider;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * MBean for an index of a store partition.
 *
 */
public class StorePartitionIndexMonitor<IndexT extends IMultiVersionRecordIndex> {

	/** The monitored index. */
	protected final WeakReference<IndexT> index;
	/** The fields indexed by the index. */
	protected final String indexedFields;
	/**
	 * List of the dictionaries of the fields indexed by this index so we can undictionarize the
	 * prefix.
	 */
	protected final IDictionaryProvider dictionaries;

	/**
	 * Constructor.
	 *
	 * @param index the monitored index
	 * @param indexedFields the fields indexed by the index
	 * @param dictionaries the dictionaries of the fields
	 */
	public StorePartitionIndexMonitor(
			final IndexT index, final String indexedFields, final IDictionaryProvider dictionaries) {
		// Weak reference: the monitor does not keep a dropped index alive, and getIndex throws
		// once it has been collected.
		this.index = new WeakReference<>(index);
		this.indexedFields = indexedFields;
		this.dictionaries = dictionaries;
	}

	/** @return the indexed columns of the index. */
	@JmxAttribute(desc = "The indexed fields.")
	public String getIndexedFields() {
		return this.indexedFields;
	}

	@JmxAttribute(desc = "The indexed fields.")
	public int getDictionarySize() {
		return getIndex().getDictionary().size();
	}

	/** @return the first 100 elements of the dictionary of the index. */
	@JmxAttribute(desc = "The first 100 elements of the dictionary.")
	public List<String> getFirstElements() {

		final IndexT index = getIndex();
		final IDictionary<?> dico = index.getDictionary();
		final int[] fieldIndexes = index.getFieldPositions();
		// With one field, the dictionary is read directly. With several fields, each entry is an
		// int array of per-field ordinals that must be decoded one by one.
		if (fieldIndexes.length == 1) {
			return dico.getFirstElements();
		} else {
			// Caps the listing at 100 entries. An empty dictionary gives an empty list.
			final int count = Math.min(100, dico.size());
			final List<String> elements = new ArrayList<>(count);

			for (int i = 0; i < count; i++) {
				final Object key = dico.read(i);
				// Example: i = 7 with key {3, 5} gives "007: " followed by the two decoded values
				// joined by a comma.
				elements.add(String.format("%03d: %s", i, undictionarizeKey(fieldIndexes, (int[]) key)));
			}
			return elements;
		}

	}

	/**
	 * Returns a string representing the key given as an array of ordinal encoded values of the fields
	 * of the dictionary.
	 *
	 * @param fieldIndexes the field indexes of the dictionary
	 * @param value the value to undictionarize
	 * @return the actual key in non dictionarized form
	 */
	protected String undictionarizeKey(final int[] fieldIndexes, final int[] value) {
		final StringBuilder sb = new StringBuilder();
		// The i-th ordinal is decoded with the dictionary of field fieldIndexes[i]. For example,
		// fields {2, 4} and value {3, 5} give dict(2).read(3) + "," + dict(4).read(5). The value
		// must not be longer than fieldIndexes.
		for (int i = 0; i < value.length; i++) {
			sb.append(this.dictionaries.getDictionary(fieldIndexes[i]).read(value[i]));
			if (i < value.length - 1) {
				sb.append(",");
			}
		}

		return sb.toString();
	}

	/**
	 * Returns the current index from its weak reference.
	 *
	 * @return the current index
	 */
	protected IndexT getIndex() {
		final IndexT index = this.index.get();
		verifyNotDropped(index);
		return index;
	}

	/**
	 * Verify that the passed index is neither null nor dropped and throws an exception otherwise.
	 *
	 * @param index the index to verify
	 * @throws IllegalStateException If index is null or has no most recent version
	 */
	protected void verifyNotDropped(final IndexT index) throws IllegalStateException {
		// A null index means it has been garbage collected. A null most recent version means it
		// has been dropped. Both cases throw.
		if (index != null && index.getMostRecentVersion() != null) {
			return;
		}
		throw new IllegalStateException(
				"The index has been dropped. Suggestion: Try refreshing the parent mbean!");
	}
}
