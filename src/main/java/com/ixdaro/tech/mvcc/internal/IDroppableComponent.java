package com.ixdaro.tech.mvcc.internal;

/**
 * Marks a multi-version component that can be dropped from its structure: once dropped, it holds
 * no latest version and no pending transaction anymore.
 */
public interface IDroppableComponent {

	/** Drops this component. */
	void drop();
}
