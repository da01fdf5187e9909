package com.ixdaro.tech.core.internal.graph;

import java.util.Collection;

/**
 * A tree: a directed graph whose edges go from a parent to its children.
 *
 * @param <K> type of the node keys
 * @param <V> type of the node values
 * @param <E> type of the edges
 */
public interface ITree<K, V, E> extends IDirectedGraph<K, V, E> {

  /** @return the key of the root */
  K getRoot();

  /** @return the parent of the node, {@code null} for the root */
  K getParent(K node);

  /** @return the children of the node */
  Collection<K> getChildren(K node);

  /**
   * Adds a child under a node.
   *
   * @param parent the parent node
   * @param child the key of the child
   * @param value the value of the child
   * @param edge the edge from the parent to the child
   */
  void addChild(K parent, K child, V value, E edge);
}
