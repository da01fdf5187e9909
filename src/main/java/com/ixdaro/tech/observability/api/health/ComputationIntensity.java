package com.ixdaro.tech.observability.api.health;

/** How costly a health check is to run. */
public enum ComputationIntensity {
	/** Cheap enough to run often. */
	LOW,
	/** Moderate cost. */
	MEDIUM,
	/** Costly, run rarely. */
	HIGH
}
