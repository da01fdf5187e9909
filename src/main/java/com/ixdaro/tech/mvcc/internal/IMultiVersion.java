package com.ixdaro.tech.mvcc.internal;

import com.ixdaro.tech.mvcc.api.IVersion;

/**
 * A structure that exists in several versions, the most recent one being the one written to.
 */
public interface IMultiVersion {

	/**
	 * @return the most recent committed version
	 */
	IVersion getMostRecentVersion();
}
