package com.ixdaro.database.datastore.private_.index;

import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;
import com.ixdaro.tech.mvcc.api.IVersion;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;

/**
 * A {@link IVersion version} of a {@link IUniqueRecordIndex unique record index}.
 *
 * @see IUniqueRecordIndex#getRow(IRecordReader)
 *
 */
public interface IUniqueRecordIndexVersion extends IVersion, IUniqueRecordIndex, IInternalMemoryMonitored {
    /**
     * Returns the underlying {@link IWritableDictionary dictionary} this {@link IUniqueRecordIndexVersion record index} exposes.
     *
     * @return The underlying {@link IWritableDictionary dictionary} this {@link IUniqueRecordIndexVersion record index} exposes
     */
    IWritableDictionary<?> getDictionary();

}
