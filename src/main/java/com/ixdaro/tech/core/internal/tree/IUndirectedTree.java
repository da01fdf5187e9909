package com.ixdaro.tech.core.internal.tree;

import java.util.List;

/**
 * A tree made of nodes that know their parent and children.
 *
 * @param <N> type of the nodes
 */
public interface IUndirectedTree<N extends IUndirectedTree.INode<N>> {

  /**
   * A node of the tree.
   *
   * @param <N> type of the nodes
   */
  interface INode<N extends INode<N>> {

    /** @return the parent, {@code null} for the root */
    N getParent();

    /** @return the children */
    List<N> getChildren();
  }

  /** @return the root */
  N getRoot();

  /**
   * Puts a node in the place of another.
   *
   * @param oldNode the replaced node
   * @param newNode the new node
   */
  void replaceNode(N oldNode, N newNode);
}
