package com.ixdaro.tech.mvcc.internal.structure.impl;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.UnaryOperator;

/**
 * Keeps, for each base of the versions being rewritten, the base replacing it.
 */
public class BaseRewriteContext {

	/** The base replacing each registered previous base (itself until updated). */
	protected final Map<Object, Object> rewrittenBases =
			Collections.synchronizedMap(new IdentityHashMap<>());

	/**
	 * Registers a previous base; until updated, it is its own next base.
	 *
	 * @param base the base
	 */
	public void registerBase(final Object base) {
		this.rewrittenBases.putIfAbsent(base, base);
	}

	/**
	 * @param <B> the type of the base
	 * @param previousBase a registered previous base
	 * @return the base replacing it
	 * @throws IllegalArgumentException if the base was not registered
	 */
	@SuppressWarnings("unchecked")
	public <B> B getNextBase(final B previousBase) {
		final Object next = this.rewrittenBases.get(previousBase);
		if (next == null) {
			throw new IllegalArgumentException("Unregistered base " + previousBase);
		}
		return (B) next;
	}

	/**
	 * Replaces the next base of a previous base.
	 *
	 * @param <B> the type of the base
	 * @param previousBase a previous base, registered or not
	 * @param updater gets the current next base, gives the new one
	 * @return the new next base
	 */
	@SuppressWarnings("unchecked")
	public <B> B updateBase(final B previousBase, final UnaryOperator<B> updater) {
		final B current = (B) this.rewrittenBases.getOrDefault(previousBase, previousBase);
		// The updater runs without holding the map, so it may read other bases.
		final B next = updater.apply(current);
		this.rewrittenBases.put(previousBase, next);
		return next;
	}
}
