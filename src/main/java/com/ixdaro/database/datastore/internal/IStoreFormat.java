package com.ixdaro.database.datastore.internal;

import com.ixdaro.tech.records.api.IRecordFormat;
import com.ixdaro.tech.records.internal.IKeyRecordFormat;

import java.io.Externalizable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * This represents the format of a store : fields and their type, key fields.
 *
 */
public interface IStoreFormat extends Externalizable {

	/** @return the store name */
	String getStoreName();

	/** @return the format of the records in this store */
	IRecordFormat getRecordFormat();

	/** @return the format of the key records in this store */
	IKeyRecordFormat getKeyRecordFormat();

	/** @return the fields used as keys for this store */
	int[] getKeyFields();

	/**
	 * Find the index of the field in the store.
	 *
	 * @param field the name of the field to find
	 * @return the index of the field in the store
	 */
	default int getFieldIndex(String field) {
		// Does not check the result, so a missing field yields whatever the record format returns.
		// The collection overload below treats -1 as missing and throws instead.
		return getRecordFormat().getFieldIndex(field);
	}

	/**
	 * Find the index of the field in the store. This will throw if one of the field does not exist
	 *
	 * @param selectedFields the name of the fields to find
	 * @return the index of the field in the store
	 */
	default int[] getFieldIndex(String... selectedFields) {
		// Results follow argument order. With "b" at index 2 and "a" at 0, ("b", "a") gives [2,
		// 0].
		return getFieldIndex(Arrays.asList(selectedFields));
	}

	/**
	 * Find the index of the field in the store. This will throw if one of the field does not exist
	 *
	 * @param selectedFields the name of the fields to find
	 * @return the index of the field in the store
	 */
	default int[] getFieldIndex(Collection<String> selectedFields) {
		// The array follows the collection's iteration order. An empty collection gives an empty
		// array.
		final int[] idx = new int[selectedFields.size()];
		int i = 0;
		for (final String f : selectedFields) {
			final int id = this.getRecordFormat().getFieldIndex(f);
			// -1 marks an unknown field. Throwing keeps -1 out of the result, and the message
			// names the first missing field met.
			if (id == -1) {
				throw new IllegalArgumentException(f + " does not exist in store " + getStoreName());
			}
			idx[i] = id;
			i++;
		}
		return idx;
	}

	/** @return the names of the fields used as keys */
	default List<String> getKeyFieldNames() {
		// One name per key field, in getKeyFields() order. The key indices are read twice, once
		// for sizing and once for iterating.
		final List<String> result = new ArrayList<>(getKeyFields().length);
		final IRecordFormat recordFormat = getRecordFormat();
		for (final int keyField : getKeyFields()) {
			result.add(recordFormat.getFieldName(keyField));
		}
		return result;
	}

	/** @return the names of the fields in this store */
	default List<String> getFieldNames() {
		return getRecordFormat().getFieldNames();
	}
}
