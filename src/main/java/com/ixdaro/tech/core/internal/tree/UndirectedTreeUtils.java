package com.ixdaro.tech.core.internal.tree;

import com.ixdaro.tech.core.internal.graph.impl.ITreeVisitor;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/** Walks of an {@link IUndirectedTree}; a walk stops as soon as a visit returns {@code false}. */
public final class UndirectedTreeUtils {

  private UndirectedTreeUtils() {}

  /**
   * Depth-first walk: a node, then each of its subtrees.
   *
   * @param tree the tree
   * @param visitor the visitor; the tree is its context
   */
  public static <N extends IUndirectedTree.INode<N>, T extends IUndirectedTree<N>> void walkDfs(
      final T tree, final ITreeVisitor<N, ? super T> visitor) {
    walkDfs(tree.getRoot(), tree, visitor);
  }

  private static <N extends IUndirectedTree.INode<N>, T> boolean walkDfs(
      final N node, final T tree, final ITreeVisitor<N, ? super T> visitor) {
    if (!visitor.visit(node, tree)) {
      return false;
    }
    for (final N child : new ArrayList<>(node.getChildren())) {
      if (!walkDfs(child, tree, visitor)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Breadth-first walk: the root, then its children, then their children...
   *
   * @param tree the tree
   * @param visitor the visitor; the tree is its context
   */
  public static <N extends IUndirectedTree.INode<N>, T extends IUndirectedTree<N>> void walkBfs(
      final T tree, final ITreeVisitor<N, ? super T> visitor) {
    final Deque<N> queue = new ArrayDeque<>();
    queue.add(tree.getRoot());
    while (!queue.isEmpty()) {
      final N node = queue.poll();
      if (!visitor.visit(node, tree)) {
        return;
      }
      queue.addAll(node.getChildren());
    }
  }

  /**
   * Walk from the leaves: the subtrees of a node, then the node.
   *
   * @param tree the tree
   * @param visitor the visitor; the tree is its context
   */
  public static <N extends IUndirectedTree.INode<N>, T extends IUndirectedTree<N>>
      void walkFromLeaves(final T tree, final ITreeVisitor<N, ? super T> visitor) {
    walkFromLeaves(tree.getRoot(), tree, visitor);
  }

  private static <N extends IUndirectedTree.INode<N>, T> boolean walkFromLeaves(
      final N node, final T tree, final ITreeVisitor<N, ? super T> visitor) {
    for (final N child : new ArrayList<>(node.getChildren())) {
      if (!walkFromLeaves(child, tree, visitor)) {
        return false;
      }
    }
    return visitor.visit(node, tree);
  }

  /**
   * @param tree the tree
   * @return one line per node, indented by its depth
   */
  public static <N extends IUndirectedTree.INode<N>> String getStringRepresentation(
      final IUndirectedTree<N> tree) {
    final StringBuilder sb = new StringBuilder();
    append(sb, tree.getRoot(), 0);
    return sb.toString();
  }

  private static <N extends IUndirectedTree.INode<N>> void append(
      final StringBuilder sb, final N node, final int depth) {
    if (node == null) {
      return;
    }
    if (depth > 0) {
      sb.append('\n');
    }
    sb.append("  ".repeat(depth)).append(node);
    final List<N> children = node.getChildren();
    if (children != null) {
      for (final N child : children) {
        append(sb, child, depth + 1);
      }
    }
  }
}
