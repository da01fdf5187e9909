package com.ixdaro.database.datastore.private_;

import com.ixdaro.tech.mvcc.internal.IDiscardableVersion;
import com.ixdaro.tech.mvcc.internal.ISquashableVersion;
import com.ixdaro.tech.mvcc.internal.structure.IVersionTreeRewriting;

/**
 * Version of a record set that satisfies some internal requirements.
 *
 */
public interface IInternalRecordSetVersion extends IRecordSetVersion, ISquashableVersion<IInternalRecordSetVersion>,
		IDiscardableVersion, IVersionTreeRewriting {

	/** Gets all versions created after this one and squashes them into this one. */
	void squashAllAfter();

}
