package com.ixdaro.database.datastore.private_;

import com.ixdaro.database.datastore.private_.impl.StorePartitionBase;
import com.ixdaro.database.datastore.private_.index.IInternalSecondaryRecordIndexVersion;
import com.ixdaro.database.datastore.private_.index.IInternalUniqueRecordIndexVersion;
import com.ixdaro.database.datastore.private_.reference.IInternalConcreteReferenceVersion;
import com.ixdaro.tech.mvcc.internal.IDiscardableVersion;
import com.ixdaro.tech.mvcc.internal.ISquashableVersion;
import com.ixdaro.tech.mvcc.internal.structure.IVersionTreeRewriting;

/**
 * Store partition version that satisfies some internal requirements.
 *
 */
public interface IInternalStorePartitionVersion extends IStorePartitionVersion,
		ISquashableVersion<IInternalStorePartitionVersion>, IDiscardableVersion, IVersionTreeRewriting {


	/**
	 * These overrides narrow every accessor to its internal type, so code squashing or rewriting a
	 * partition version reaches records, indexes and references without casts.
	 */
	@Override
	IInternalRecordSetVersion getRecords();

	@Override
	IInternalUniqueRecordIndexVersion getKeyIndex();

	@Override
	IInternalUniqueRecordIndexVersion[] getUniqueIndexes();

	@Override
	IInternalSecondaryRecordIndexVersion[] getSecondaryIndexes();

	@Override
	IInternalConcreteReferenceVersion getConcreteReference(int referenceIndex);

	/** @return the base content linked to this version. */
	StorePartitionBase getBase();

	/** Gets all versions created after this one and squashes them into this one.  */
	void squashAllAfter();
}
