package com.ixdaro.tech.core.internal.graph;

import java.util.Collection;

/**
 * A directed graph with any number of edges between two nodes; the edge value between two nodes
 * is the collection of their edges.
 *
 * @param <K> type of the node keys
 * @param <V> type of the node values
 * @param <E> type of one edge
 */
public interface IDirectedMultiGraph<K, V, E> extends IDirectedGraph<K, V, Collection<E>> {

  /**
   * Adds one edge between two nodes.
   *
   * @param from the source node
   * @param to the target node
   * @param edge the edge
   */
  void addEdge(K from, K to, E edge);

  /** @return every edge, one by one */
  Collection<E> getSingleEdges();
}
