package com.ixdaro.database.datastore.internal;

import com.ixdaro.database.datastore.internal.reference.IReferenceMetadata;
import com.ixdaro.database.datastore.private_.pool.IPartitionThreadPoolProvider;
import com.ixdaro.database.datastore.private_.structure.impl.IDatastoreNumaNodeSelector;
import com.ixdaro.tech.core.api.exceptions.service.NotFoundException;
import com.ixdaro.tech.core.internal.trove.impl.QIntSet;
import com.ixdaro.tech.partitioning.internal.IPartitioning;

import gnu.trove.TIntCollection;
import gnu.trove.list.TIntList;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Representation of the metadata of a store.
 */
public interface IStoreMetadata extends Serializable {

	/**
	 * Returns the numeric id of the store.
	 *
	 * @return the numeric id
	 */
	int getId();

	/**
	 * Returns the name of the store.
	 *
	 * @return the name
	 */
	String getName();

	/**
	 * Returns the format of the store.
	 *
	 * @return the format
	 */
	IStoreFormat getStoreFormat();

	/**
	 * Returns the metadata of the references of this store.
	 *
	 * @return the metadata of the references
	 */
	List<IReferenceMetadata> getReferencesMetadata();

	/**
	 * Returns the index of the given reference.
	 *
	 * @param reference the name of the reference
	 * @return the index of the reference
	 * @throws NotFoundException if the reference does not exist in this store
	 */
	default int getReferencePosition(final String reference) throws NotFoundException {
		// The position is the index in getReferencesMetadata() order. The first reference whose
		// name is exactly equal, case included, wins.
		int pos = 0;
		for (final IReferenceMetadata ref : getReferencesMetadata()) {
			if (ref.getName().equals(reference)) {
				return pos;
			}
			pos++;
		}
		// Built only on failure, so the exception lists every known reference name next to the one
		// that was asked for.
		final List<String> referenceNames = getReferencesMetadata().stream()
				.map(IReferenceMetadata::getName)
				.collect(Collectors.toList());
		throw new NotFoundException(String.format("Unknown reference in store %s: %s (%s).", getName(), reference, referenceNames));
	}

	/**
	 * Returns the plugin keys for parsers, by field.
	 *
	 * @return the parser plugin keys by field
	 */
	Map<String, String> getParserPlugins();

	/**
	 * Returns the partitioning of the store.
	 *
	 * @return the partitioning
	 */
	IPartitioning getPartitioning();

	/**
	 * Returns the unique fields.
	 *
	 * @return the unique fields
	 */
	TIntList[] getUniqueFields();

	/**
	 * Returns the secondary fields.
	 *
	 * @return the secondary fields
	 */
	TIntList[] getSecondaryFields();

	/**
	 * Returns indexed fields. It is the union of unique and secondary fields.
	 *
	 * @return the indexed fields
	 */
	default public int[] getIndexedFields() {
		// A set, so a field used in several unique or secondary indexes appears once in the
		// result.
		final TIntCollection fields = new QIntSet(-1);
		for (final TIntList pi : getUniqueFields()) {
			fields.addAll(pi);
		}
		for (final TIntList si : getSecondaryFields()) {
			fields.addAll(si);
		}
		final int[] result = fields.toArray();
		// Sorted ascending. Unique [[2, 0]] and secondary [[0, 5], [3]] give [0, 2, 3, 5]. No
		// indexes at all gives an empty array.
		Arrays.sort(result);
		return result;
	}

	/**
	 * Returns <code>true</code> if the update in the store must be performed only if the tuples are different,
	 * or <code>false</code> if no test must be done.
	 *
	 * @return if the updates of the store must be tested for difference
	 */
	boolean updateOnlyIfDifferent();

	/**
	 * Returns the thread pool provider used for the partitions of this store.
	 *
	 * @return the thread pool provider for the partitions of this store
	 */
	IPartitionThreadPoolProvider getPartitionThreadPoolProvider();

	/**
	 * Returns the NUMA node selector for the store.
	 *
	 * @return the store NUMA node selector
	 */
	IDatastoreNumaNodeSelector getNumaSelector();

	/**
	 * Returns the chunk size.
	 *
	 * @return the chunk size
	 */
	int getChunkSize();

	/**
	 * Returns the list of field names in this store.
	 *
	 * <p>It is a convenience method.
	 *
	 * @return the field names
	 */
	default List<String> getFieldNames() {
		return getStoreFormat().getFieldNames();
	}

	/**
	 * Returns a textual representation of a given list of field indices.
	 *
	 * <p>It is a convenience method.
	 *
	 * @param fieldIndexes list of field indices
	 * @return the textual representation of the field indices
	 */
	default String getFieldNames(final TIntCollection fieldIndexes) {
		// The format of the text is decided by the record format.
		return getStoreFormat().getRecordFormat().getFieldNames(fieldIndexes);
	}

	/**
	 * Obtains the index of a given field.
	 *
	 * <p>It is a convenience method.
	 *
	 * @param fieldName name of the field
	 * @return the index of the field
	 */
	default int getFieldIndex(final String fieldName) {
		// Same as IStoreFormat.getFieldIndex(String): an unknown name is not rejected here.
		return getStoreFormat().getFieldIndex(fieldName);
	}
}
