package com.ixdaro.tech.core.internal.graph;

import com.ixdaro.tech.core.internal.graph.impl.VisitException;

/**
 * Visits the nodes of a directed graph, in an order given by its edges.
 *
 * @param <K> type of the node keys
 * @param <V> type of the node values
 */
@FunctionalInterface
public interface IDirectedGraphVisitor<K, V> {

  /** In which order the edges are followed. */
  enum VisitDirection {
    /** A node is visited after the sources of the edges reaching it. */
    DIRECT,
    /** A node is visited after the targets of the edges leaving it. */
    INDIRECT
  }

  /**
   * @param key the node key
   * @param value the node value
   * @throws VisitException to stop the visit
   */
  void visit(K key, V value) throws VisitException;
}
