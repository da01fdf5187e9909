package com.ixdaro.tech.mvcc.internal.array;

import com.ixdaro.tech.mvcc.api.IVersion;
import com.ixdaro.tech.mvcc.internal.structure.IVersionTreeRewriting;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;

/**
 * A version of a {@link UpdatableIntegerArray}.
 *
 */
public interface IIntegerArrayVersion extends IIntegerArray, IVersion, IVersionTreeRewriting, IInternalMemoryMonitored {
	// No API to specify...
}
