package com.ixdaro.tech.numalib.private_.platform.solaris;

import com.ixdaro.tech.numalib.private_.jna.IJnaEnum;

/** View of the locality groups: as the caller sees them or the whole system (values of {@code <sys/lgrp_user.h>}). */
public enum lgrp_view implements IJnaEnum<lgrp_view> {
	LGRP_VIEW_CALLER(0),
	LGRP_VIEW_OS(1);

	private final int value;

	lgrp_view(final int value) {
		this.value = value;
	}

	@Override
	public int getIntValue() {
		return this.value;
	}

	@Override
	public lgrp_view getForValue(final int value) {
		for (final lgrp_view candidate : values()) {
			if (candidate.value == value) {
				return candidate;
			}
		}
		throw new IllegalArgumentException("No lgrp_view for the value " + value);
	}
}
