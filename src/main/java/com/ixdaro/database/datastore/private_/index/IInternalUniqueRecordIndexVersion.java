package com.ixdaro.database.datastore.private_.index;

import com.ixdaro.tech.mvcc.internal.IDiscardableVersion;
import com.ixdaro.tech.mvcc.internal.ISquashableVersion;
import com.ixdaro.tech.mvcc.internal.array.squash.ISquashableIntegerArrayVersion;
import com.ixdaro.tech.mvcc.internal.structure.IVersionTreeRewriting;

/**
 * An internal {@link IUniqueRecordIndexVersion unique record index version} based on a {@link IRecordIndexBase base index}.
 *
 */
public interface IInternalUniqueRecordIndexVersion extends IUniqueRecordIndexVersion, ISquashableVersion<IInternalUniqueRecordIndexVersion>, IDiscardableVersion, IVersionTreeRewriting {
    /**
     * Returns the underneath {@link IRecordIndexBase base index}.
     *
     * @return The underneath {@link IRecordIndexBase base index}.
     */
    IRecordIndexBase getBase();

    /**
     * Returns the mapping of this version.
     *
     * @return The {@link ISquashableIntegerArrayVersion} this version points to.
     */
    ISquashableIntegerArrayVersion getMapping();

    /**
     * Squashes this version with all the versions following it.
     */
    void squashAllAfter();
}
