package com.ixdaro.database.datastore.private_.index;

import com.ixdaro.tech.bitmap.internal.IIndex;
import com.ixdaro.tech.mvcc.api.IVersion;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;

/**
 * Version of a {@link IMultiVersionIndex}.
 *
 */
public interface IIndexVersion extends IIndex, IVersion, IInternalMemoryMonitored {
}
