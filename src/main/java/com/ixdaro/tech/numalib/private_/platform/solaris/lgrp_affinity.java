/*
 * Maps each liblgrp affinity level to the int that JNA passes to lgrp_affinity_set.
 */
package com.ixdaro.tech.numalib.private_.platform.solaris;

import com.ixdaro.tech.numalib.private_.jna.IJnaEnum;

/** Affinity of a thread for a locality group (values of {@code <sys/lgrp_user.h>}). */
public enum lgrp_affinity implements IJnaEnum<lgrp_affinity> {
	LGRP_AFF_NONE(0x0),
	LGRP_AFF_WEAK(0x10),
	LGRP_AFF_STRONG(0x100);

	private final int value;

	lgrp_affinity(final int value) {
		this.value = value;
	}

	@Override
	public int getIntValue() {
		return this.value;
	}

	@Override
	public lgrp_affinity getForValue(final int value) {
		// Linear search over the constants; an int matching none of them throws
		// IllegalArgumentException.
		for (final lgrp_affinity candidate : values()) {
			if (candidate.value == value) {
				return candidate;
			}
		}
		throw new IllegalArgumentException("No lgrp_affinity for the value " + value);
	}
}
