/*
 * Names the latency kind passed to lgrp_latency_cookie, with CPU-to-memory as its only constant.
 */
package com.ixdaro.tech.numalib.private_.platform.solaris;

import com.ixdaro.tech.numalib.private_.jna.IJnaEnum;

/** Kind of latency between two locality groups (values of {@code <sys/lgrp_user.h>}). */
public enum lgrp_lat_between implements IJnaEnum<lgrp_lat_between> {
	LGRP_LAT_CPU_TO_MEM(0);

	private final int value;

	lgrp_lat_between(final int value) {
		this.value = value;
	}

	@Override
	public int getIntValue() {
		return this.value;
	}

	@Override
	public lgrp_lat_between getForValue(final int value) {
		// Reverse lookup from an int; any value other than the single constant's throws
		// IllegalArgumentException.
		for (final lgrp_lat_between candidate : values()) {
			if (candidate.value == value) {
				return candidate;
			}
		}
		throw new IllegalArgumentException("No lgrp_lat_between for the value " + value);
	}
}
