/*
 * Read-only access to a store split into numbered partitions, typed by the partition view it hands
 * out. Field names, field indexes and the record format all come from the store metadata.
 */
package com.ixdaro.database.datastore.private_;

import com.ixdaro.database.datastore.internal.IStoreMetadata;
import com.ixdaro.database.datastore.internal.reference.IReferenceMetadata;
import com.ixdaro.tech.core.internal.trove.impl.QIntSet;
import com.ixdaro.tech.dictionaries.api.IDictionaryProvider;
import com.ixdaro.tech.records.api.IRecordFormat;

import gnu.trove.TIntCollection;
import gnu.trove.set.TIntSet;

import java.util.List;

public interface IStore<StorePartitionT extends IStorePartitionView> {

	IStoreMetadata getMetadata();

	int getMaxPartitionId();

	int getPartitionCount();

	StorePartitionT getPartition(int partitionId);

	List<? extends IReferenceMetadata> getReferences();

	IDictionaryProvider getDictionaryProvider();

	default String getFieldNames(TIntCollection fields) {
		return getRecordFormat().getFieldNames(fields);
	}

	/**
	 * Probes every id from 0 through getMaxPartitionId inclusive and keeps only those whose
	 * getPartition is non-null, so gaps are skipped: with max id 3 and partitions at 0 and 2 only,
	 * the result is {0, 2}.
	 */
	default TIntSet getPartitionIds() {
		final int maxId = getMaxPartitionId();
		final TIntSet result = new QIntSet(maxId, -1);
		for (int i = 0; i <= maxId; i++) {
			if (getPartition(i) != null) {
				result.add(i);
			}
		}
		return result;
	}


	default int getFieldIndex(String fieldName) {
		return this.getMetadata().getFieldIndex(fieldName);
	}

	default IRecordFormat getRecordFormat() {
		return getMetadata().getStoreFormat().getRecordFormat();
	}

}
