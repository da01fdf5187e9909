package com.ixdaro.tech.mvcc.internal.impl;

import com.ixdaro.tech.mvcc.api.IVersion;

/**
 * Helpers for squashing versions.
 */
public final class SquashUtil {

	private SquashUtil() {
	}

	/**
	 * @param version a version, possibly {@code null}
	 * @return its epoch id, -1 for {@code null}
	 */
	public static long getEpoch(final IVersion version) {
		return version == null ? -1L : version.getEpochId();
	}
}
