package com.ixdaro.database.datastore.private_.reference;

import com.ixdaro.tech.mvcc.api.IVersion;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;

/**
 * A {@link IConcreteReference} that is also a version.
 */
public interface IConcreteReferenceVersion extends IVersion,
  IConcreteReference,
  IInternalMemoryMonitored {}
