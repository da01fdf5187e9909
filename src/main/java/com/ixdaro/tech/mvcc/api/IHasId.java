package com.ixdaro.tech.mvcc.api;

/**
 * Denotes a class or interface that can hold identifiers.
 *
 */
public interface IHasId {

	/** @return the unique identifier of this object. */
	String getId();
}
