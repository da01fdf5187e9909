package com.ixdaro.database.datastore.private_.index;

import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.internal.structure.IMultiVersionTreeRewriting;

/**
 * A multi-versioned {@link ISecondaryRecordIndex secondary record index}.
 *
 */
public interface IMultiVersionSecondaryRecordIndex extends IMultiVersionRecordIndex, IMultiVersionTreeRewriting<IMultiVersionSecondaryRecordIndex> {

    /**
     * {@inheritDoc}
     * @see ITransactionalMultiVersion#getMostRecentVersion()
     */
    @Override
    IInternalSecondaryRecordIndexVersion getMostRecentVersion();

    /**
     * {@inheritDoc}
     * @see ITransactionalMultiVersion#commit(IEpoch)
     */
    @Override
    ISecondaryRecordIndexVersion commit(IEpoch epoch);

    /**
     * {@inheritDoc}
     * @see ITransactionalMultiVersion#getTransaction()
     */
    @Override
    ISecondaryRecordIndexTransaction getTransaction();

    /**
     * {@inheritDoc}
     * @see ITransactionalMultiVersion#getOrCreateTransaction()
     */
    @Override
    ISecondaryRecordIndexTransaction getOrCreateTransaction();

    /**
     * Sets the latest version commited.
     *
     * @param atomicRecordIndexVersion The {@link ISecondaryRecordIndexVersion secondary record index} to commit.
     */
    void commitNewLatest(final IInternalSecondaryRecordIndexVersion atomicRecordIndexVersion);
}
