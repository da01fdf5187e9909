package com.ixdaro.tech.core.internal.graph.impl;

import com.ixdaro.tech.core.internal.graph.IDirectedGraphVisitor;

/**
 * A visitor whose {@code visit} is called for one node at a time, never concurrently.
 *
 * @param <K> type of the node keys
 * @param <V> type of the node values
 */
public abstract class ASequentialDirectedGraphVisitor<K, V> implements IDirectedGraphVisitor<K, V> {}
