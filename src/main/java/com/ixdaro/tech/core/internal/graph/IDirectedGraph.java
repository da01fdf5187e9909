package com.ixdaro.tech.core.internal.graph;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

/**
 * A directed graph: a map of node keys to node values, plus at most one edge value for each
 * ordered pair of nodes.
 *
 * @param <K> type of the node keys
 * @param <V> type of the node values
 * @param <E> type of the edges
 */
public interface IDirectedGraph<K, V, E> extends Map<K, V> {

  /**
   * Adds a node, or changes its value; its edges stay.
   *
   * @param key the node key
   * @param value the node value
   */
  void addNode(K key, V value);

  /**
   * @param from the source node
   * @param to the target node
   * @param edge the edge value
   * @return the previous edge value, or {@code null}
   */
  E setEdge(K from, K to, E edge);

  /**
   * @param from the source node
   * @param to the target node
   */
  void removeEdge(K from, K to);

  /** @return the edge between the nodes, or {@code null} */
  E getEdge(K from, K to);

  /** @return whether there is an edge between the nodes */
  boolean hasEdge(K from, K to);

  /** @return all the edges */
  Collection<E> getEdges();

  /**
   * @param from the source node
   * @param edge an edge leaving it
   * @return the node this edge leads to, or {@code null}
   */
  K getTo(K from, E edge);

  /** @return the edges leaving the node, by target node */
  Map<K, E> getEdgesFrom(K from);

  /** @return the edges reaching the node, by source node */
  Map<K, E> getEdgesTo(K to);

  /**
   * @param included some nodes
   * @return these nodes and every node from which one of them can be reached
   */
  Set<K> getReachers(Set<K> included);

  /**
   * @param included some nodes
   * @return these nodes and every node that can be reached from one of them
   */
  Set<K> getReached(Set<K> included);

  /**
   * Gives a node another key; its value and edges stay.
   *
   * @param from the current key
   * @param to the new key
   */
  void moveKey(K from, K to);

  /**
   * @param filter the edges to keep
   * @return a copy of the graph with only the edges accepted by the filter
   */
  IDirectedGraph<K, V, E> filterEdges(Predicate<E> filter);

  /** @return whether the graph has no cycle */
  boolean isAcyclic();

  /** @return the nodes, as entries of key and value */
  default Collection<Map.Entry<K, V>> getNodes() {
    return entrySet();
  }

  /** @param action applied to each node key and value */
  default void forEachNode(final BiConsumer<? super K, ? super V> action) {
    forEach(action);
  }
}
