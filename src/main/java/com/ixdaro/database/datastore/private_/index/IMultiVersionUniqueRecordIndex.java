package com.ixdaro.database.datastore.private_.index;

import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.internal.structure.IMultiVersionTreeRewriting;

/**
 * A multi-versioned {@link IUniqueRecordIndex unique record index}.
 *
 */
public interface IMultiVersionUniqueRecordIndex extends IMultiVersionRecordIndex, IMultiVersionTreeRewriting<IMultiVersionUniqueRecordIndex> {

    /**
     * {@inheritDoc}
     * @see ITransactionalMultiVersion#getMostRecentVersion()
     */
    @Override
    IInternalUniqueRecordIndexVersion getMostRecentVersion();

    /**
     * {@inheritDoc}
     * @see ITransactionalMultiVersion#commit(IEpoch)
     */
    @Override
    IInternalUniqueRecordIndexVersion commit(IEpoch epoch);

    /**
     * {@inheritDoc}
     * @see ITransactionalMultiVersion#getTransaction()
     */
    @Override
    IUniqueRecordIndexTransaction getTransaction();

    /**
     * {@inheritDoc}
     * @see ITransactionalMultiVersion#getOrCreateTransaction()
     */
    @Override
    IUniqueRecordIndexTransaction getOrCreateTransaction();

    /**
     * Gets the underlying {@link IRecordIndexBase base index} the current {@link IMultiVersionUniqueRecordIndex unique index} is based upon.
     *
     * @return The underlying {@link IRecordIndexBase base index}.
     */
    IRecordIndexBase getBase();

    /**
     * Sets the latest version commited.
     *
     * @param atomicUniqueRecordIndexVersion The {@link IInternalUniqueRecordIndexVersion unique record index version} to commit.
     */
    void commitNewLatest(final IInternalUniqueRecordIndexVersion atomicUniqueRecordIndexVersion);

}
