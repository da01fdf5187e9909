package com.ixdaro.database.datastore.private_.index;

import com.ixdaro.tech.mvcc.internal.IDiscardableVersion;
import com.ixdaro.tech.mvcc.internal.ISquashableVersion;
import com.ixdaro.tech.mvcc.internal.structure.IVersionTreeRewriting;

/**
 * An internal {@link ISecondaryRecordIndexVersion secondary record index version}.
 *
 */
public interface IInternalSecondaryRecordIndexVersion extends ISecondaryRecordIndexVersion, ISquashableVersion<IInternalSecondaryRecordIndexVersion>, IDiscardableVersion, IVersionTreeRewriting {
    /**
     * Returns the underneath {@link IRecordIndexBase base index}.
     *
     * @return The underneath {@link IRecordIndexBase base index}.
     */
    IRecordIndexBase getBase();

    /**
     * Squashes this version with all the versions following it.
     */
    void squashAllAfter();
}
