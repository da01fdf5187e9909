package com.ixdaro.tech.core.internal.graph.impl;

import com.ixdaro.tech.core.internal.graph.ITree;
import java.util.Collection;
import java.util.Map;

/**
 * {@link ITree} built from its root by adding children.
 *
 * @param <K> type of the node keys
 * @param <V> type of the node values
 * @param <E> type of the edges
 */
public class Tree<K, V, E> extends DirectedGraph<K, V, E> implements ITree<K, V, E> {

  private static final long serialVersionUID = 1L;

  /** The root key. */
  private final K root;

  /**
   * @param rootKey the key of the root
   * @param rootValue the value of the root
   */
  public Tree(final K rootKey, final V rootValue) {
    this.root = rootKey;
    addNode(rootKey, rootValue);
  }

  @Override
  public void addChild(final K parent, final K child, final V value, final E edge) {
    if (!getEdgesTo(child).isEmpty()) {
      throw new IllegalArgumentException("The node " + child + " already has a parent");
    }
    addNode(child, value);
    setEdge(parent, child, edge);
  }

  @Override
  public K getRoot() {
    return root;
  }

  @Override
  public K getParent(final K node) {
    final Map<K, E> in = getEdgesTo(node);
    return in.isEmpty() ? null : in.keySet().iterator().next();
  }

  @Override
  public Collection<K> getChildren(final K node) {
    return getEdgesFrom(node).keySet();
  }
}
