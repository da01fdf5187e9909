package com.ixdaro.tech.dictionaries.internal.provider.impl;

/**
 * What a dictionary transaction did to a dictionary.
 */
public enum ImpactType {
	/** The dictionary was created. */
	CREATE,
	/** The dictionary was replaced by another one. */
	CHANGED,
	/** The dictionary was removed. */
	DELETED
}
