package com.ixdaro.tech.concurrency.internal.cancellable.impl;

import java.util.Collection;

/** Visitor of a tree of {@link CancellableCountedCompleterWithChildren}. */
public abstract class CompleterVisitor {

	/**
	 * Visits a completer seen for the first time.
	 *
	 * @param completer the completer
	 * @param id its id in the visit
	 * @param depth its depth
	 * @return the children to visit next
	 */
	public Collection<CancellableCountedCompleterWithChildren<?>> visitNewChild(
			final CancellableCountedCompleterWithChildren<?> completer, final int id, final int depth) {
		return completer.getActiveChildren();
	}

	/**
	 * Visits a completer already seen (shared by several parents).
	 *
	 * @param completer the completer
	 * @param id its id in the visit
	 * @param depth its depth
	 * @return the children to visit next (none by default)
	 */
	public Collection<CancellableCountedCompleterWithChildren<?>> visitSeenChild(
			final CancellableCountedCompleterWithChildren<?> completer, final int id, final int depth) {
		return null;
	}
}
