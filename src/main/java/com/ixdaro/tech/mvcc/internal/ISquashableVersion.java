package com.ixdaro.tech.mvcc.internal;

import com.ixdaro.tech.mvcc.api.IVersion;

import java.util.Set;

/**
 * A version that can be squashed with other versions.
 * 
 * @param <V>
 *            the type of the version
 */
public interface ISquashableVersion<V extends ISquashableVersion<V>> extends IVersion {

	/**
	 * Squash this version with the given version and a set containing the previous versions.
	 * 
	 * @param version
	 *            version with which to squash this version
	 * @param versionsOnTheLeftToSquash
	 *            versions to squash on the left
	 */
	void squash(V version, Set<V> versionsOnTheLeftToSquash);

}
