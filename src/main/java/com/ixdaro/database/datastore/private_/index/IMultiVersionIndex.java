package com.ixdaro.database.datastore.private_.index;

import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.internal.ITransactionalMultiVersion;

/**
 * Multi-versioned version of an {@link IIndex index}.
 *
 */
public interface IMultiVersionIndex extends ITransactionalMultiVersion {

    /** @see ITransactionalMultiVersion#getMostRecentVersion() */
    @Override
    IIndexVersion getMostRecentVersion();

    /** @see ITransactionalMultiVersion#commit(IEpoch) */
    @Override
    IIndexVersion commit(IEpoch epoch);

    /**
     * Returns the edited transaction version on this index.
     *
     * @return The edited version, or null if there is no current transaction on the {@link IMultiVersionIndex}.
     */
    @Override
    IIndexTransaction getTransaction();

    /**
     * Returns the edited transaction version on this index, either the existing transaction
     * or a newly created one.
     *
     * @return The edited version.
     */
    @Override
    IIndexTransaction getOrCreateTransaction();

    /**
     * Drops <i>itself</i> and all of its content.
     */
    Runnable destroy();

}
