package com.ixdaro.tech.mvcc.internal;

import com.ixdaro.tech.mvcc.api.IVersion;

/**
 * A version told when its history discards it, so that later reads of its data can fail.
 */
public interface IDiscardableVersion extends IVersion {

	/** Marks this version as discarded. */
	void markAsDiscarded();
}
