package com.ixdaro.database.datastore.private_;

import com.ixdaro.tech.chunks.internal.factory.IDiscardChunkProcedure;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.internal.ICompressibleMultiVersion;
import com.ixdaro.tech.mvcc.internal.IDroppableComponent;
import com.ixdaro.tech.mvcc.internal.ITransactionalMultiVersion;
import com.ixdaro.tech.mvcc.internal.structure.IMultiVersionTreeRewriting;

import gnu.trove.map.TIntIntMap;

/**
 * Interface for a set of record stored in chunks and with columnar storage.
 * It internally handles creation of versions and only exposes the latest one.
 *
 */
public interface IMultiVersionRecordSet
		extends
			ITransactionalMultiVersion,
			ICompressibleMultiVersion,
			IDroppableComponent,
			IMultiVersionTreeRewriting<IMultiVersionRecordSet> {

	/**
	 * The latest version is exposed with its internal type, while commit returns only the public
	 * IRecordSetVersion.
	 */
	@Override
	IInternalRecordSetVersion getMostRecentVersion();

	@Override
	IRecordSetVersion commit(IEpoch epoch);

	/**
	 * Both transaction accessors are narrowed to IRecordSetTransaction. Only the getOrCreate
	 * variant is named as creating one.
	 */
	@Override
	IRecordSetTransaction getTransaction();

	@Override
	IRecordSetTransaction getOrCreateTransaction();

	/** @return the size of the chunks for the columns of this record set. */
	int getChunkSize();

	/**
	 * Sets the procedure called back when a chunk is no longer needed.
	 */
	void setDiscardProcedure(final IDiscardChunkProcedure discardProcedure);

	/** Closes every reference hold to release its memory. */
	Runnable destroy();

	/** @return a map linking field and offset of the partitioning seen by this record set */
	public TIntIntMap getPartitionedByValueMap();

	/** @return the immutable base of this component. */
	public IRecordSetBase getBase();

	/** Prevents any new transaction, edition, compression or any other permanent change from happening on this component. */
	public void drop();

	public void commitNewLatest(IInternalRecordSetVersion committedVersion);

}
