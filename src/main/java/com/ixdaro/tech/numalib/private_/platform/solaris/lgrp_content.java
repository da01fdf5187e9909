package com.ixdaro.tech.numalib.private_.platform.solaris;

import com.ixdaro.tech.numalib.private_.jna.IJnaEnum;

/** Content of a locality group: with its descendants or only its own (values of {@code <sys/lgrp_user.h>}). */
public enum lgrp_content implements IJnaEnum<lgrp_content> {
	LGRP_CONTENT_HIERARCHY(0),
	LGRP_CONTENT_DIRECT(1);

	private final int value;

	lgrp_content(final int value) {
		this.value = value;
	}

	@Override
	public int getIntValue() {
		return this.value;
	}

	@Override
	public lgrp_content getForValue(final int value) {
		for (final lgrp_content candidate : values()) {
			if (candidate.value == value) {
				return candidate;
			}
		}
		throw new IllegalArgumentException("No lgrp_content for the value " + value);
	}
}
