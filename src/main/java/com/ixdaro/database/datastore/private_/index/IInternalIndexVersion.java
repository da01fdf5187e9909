package com.ixdaro.database.datastore.private_.index;

import com.ixdaro.tech.mvcc.internal.IDiscardableVersion;
import com.ixdaro.tech.mvcc.internal.ISquashableVersion;
import com.ixdaro.tech.mvcc.internal.structure.IVersionTreeRewriting;

/**
 * An internal {@link IIndexVersion index version}.
 *
 */
public interface IInternalIndexVersion extends IIndexVersion, ISquashableVersion<IInternalIndexVersion>, IDiscardableVersion, IVersionTreeRewriting {

    /**
     * Squashes this version with all the versions following it.
     */
    void squashAllAfter();

}
