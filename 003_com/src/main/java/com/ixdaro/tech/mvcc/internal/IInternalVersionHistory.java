package com.ixdaro.tech.mvcc.internal;

import com.ixdaro.tech.mvcc.api.IVersion;
import com.ixdaro.tech.mvcc.api.IVersionHistory;
import java.util.List;

/**
 * Version history with access to its live versions.
 *
 * @param <V> the type of the versions
 */
public interface IInternalVersionHistory<V extends IVersion> extends IVersionHistory<V> {

	/**
	 * @return the versions not released yet, oldest first
	 */
	List<V> getNonReleasedVersions();
}
