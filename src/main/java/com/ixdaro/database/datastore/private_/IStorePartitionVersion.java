/*
 * One store partition as seen at a single MVCC version, with its memory use monitored. It narrows
 * the view's getters so that the record set, references and indexes come back in their version
 * forms. It also adds the key index, returned as a unique-index version.
 */
package com.ixdaro.database.datastore.private_;

import com.ixdaro.database.datastore.private_.index.ISecondaryRecordIndexVersion;
import com.ixdaro.database.datastore.private_.index.IUniqueRecordIndexVersion;
import com.ixdaro.database.datastore.private_.reference.IConcreteReferenceVersion;
import com.ixdaro.tech.mvcc.api.IVersion;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;

public interface IStorePartitionVersion extends IStorePartitionView, IVersion, IInternalMemoryMonitored {

	@Override
	IRecordSetVersion getRecords();

	@Override
	IConcreteReferenceVersion getConcreteReference(int internalReferenceId);

	IUniqueRecordIndexVersion getKeyIndex();

	@Override
	IUniqueRecordIndexVersion[] getUniqueIndexes();

	@Override
	ISecondaryRecordIndexVersion[] getSecondaryIndexes();
}
