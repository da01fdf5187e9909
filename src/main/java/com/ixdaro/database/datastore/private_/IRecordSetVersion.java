package com.ixdaro.database.datastore.private_;

import com.ixdaro.tech.mvcc.api.IVersion;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;

/**
 * A record set, in its view, and from an MVCC point of view.
 *
 */
public interface IRecordSetVersion extends IRecordSetView, IVersion, IInternalMemoryMonitored {

	/**
	 * Versions and transactions share this base; what changes from one version to the next lives
	 * in the view.
	 */
	IRecordSetBase getBase();
}
