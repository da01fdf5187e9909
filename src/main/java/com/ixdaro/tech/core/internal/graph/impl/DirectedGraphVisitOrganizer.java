package com.ixdaro.tech.core.internal.graph.impl;

import com.ixdaro.tech.core.internal.graph.IDirectedGraph;
import com.ixdaro.tech.core.internal.graph.IDirectedGraphVisitor;
import com.ixdaro.tech.core.internal.graph.IDirectedGraphVisitor.VisitDirection;
import com.ixdaro.tech.core.internal.graph.ITree;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Visits the nodes of a graph in the order of its edges: with {@link VisitDirection#DIRECT} a node
 * comes after the sources of the edges reaching it, with {@link VisitDirection#INDIRECT} after the
 * targets of the edges leaving it. The visits run one after the other, on the calling thread.
 */
public class DirectedGraphVisitOrganizer {

  /**
   * Visits every node of the graph.
   *
   * @param graph the graph
   * @param visitor called for each node
   * @param direction the order
   * @throws VisitException when the graph has a cycle, or from the visitor
   */
  public <K, V> void accept(
      final IDirectedGraph<K, V, ?> graph,
      final IDirectedGraphVisitor<K, V> visitor,
      final VisitDirection direction)
      throws VisitException {
    accept(graph, graph.keySet(), visitor, direction);
  }

  /**
   * Visits some nodes of the graph, in the order given by all its edges.
   *
   * @param graph the graph
   * @param keys the nodes to visit
   * @param visitor called for each of these nodes
   * @param direction the order
   * @throws VisitException when the graph has a cycle, or from the visitor
   */
  public <K, V> void accept(
      final IDirectedGraph<K, V, ?> graph,
      final Collection<? extends K> keys,
      final IDirectedGraphVisitor<K, V> visitor,
      final VisitDirection direction)
      throws VisitException {
    final Set<K> toVisit = new HashSet<>(keys);
    for (final K key : order(graph, direction)) {
      if (toVisit.contains(key)) {
        visitor.visit(key, graph.get(key));
      }
    }
  }

  /** Topological order (Kahn), nodes of equal rank in the order of the graph. */
  private static <K> List<K> order(final IDirectedGraph<K, ?, ?> graph, final VisitDirection direction)
      throws VisitException {
    final boolean direct = direction == VisitDirection.DIRECT;
    final Map<K, Integer> remaining = new LinkedHashMap<>();
    final Deque<K> ready = new ArrayDeque<>();
    for (final K key : graph.keySet()) {
      final int count = (int) (direct ? graph.getEdgesTo(key) : graph.getEdgesFrom(key))
          .keySet().stream().filter(graph::containsKey).count();
      remaining.put(key, count);
      if (count == 0) {
        ready.add(key);
      }
    }
    final List<K> order = new ArrayList<>(remaining.size());
    while (!ready.isEmpty()) {
      final K key = ready.poll();
      order.add(key);
      for (final K next : (direct ? graph.getEdgesFrom(key) : graph.getEdgesTo(key)).keySet()) {
        final Integer count = remaining.computeIfPresent(next, (k, c) -> c - 1);
        if (count != null && count == 0) {
          ready.add(next);
        }
      }
    }
    if (order.size() != remaining.size()) {
      throw new VisitException("The graph has a cycle: it cannot be visited in order.");
    }
    return order;
  }

  /**
   * Visits a tree depth first from its root: with {@link VisitDirection#DIRECT} a node before its
   * children, with {@link VisitDirection#INDIRECT} after them.
   *
   * @param tree the tree
   * @param visitor called for each node
   * @param direction the order
   * @param childOrder the order of the children of a node
   * @throws VisitException from the visitor
   */
  public <K, V> void acceptDepthFirst(
      final ITree<K, V, ?> tree,
      final IDirectedGraphVisitor<K, V> visitor,
      final VisitDirection direction,
      final java.util.Comparator<? super K> childOrder)
      throws VisitException {
    visitDepthFirst(tree, tree.getRoot(), visitor, direction == VisitDirection.DIRECT, childOrder);
  }

  private static <K, V> void visitDepthFirst(
      final ITree<K, V, ?> tree,
      final K node,
      final IDirectedGraphVisitor<K, V> visitor,
      final boolean parentFirst,
      final java.util.Comparator<? super K> childOrder)
      throws VisitException {
    if (parentFirst) {
      visitor.visit(node, tree.get(node));
    }
    final List<K> children = new ArrayList<>(tree.getChildren(node));
    children.sort(childOrder);
    for (final K child : children) {
      visitDepthFirst(tree, child, visitor, parentFirst, childOrder);
    }
    if (!parentFirst) {
      visitor.visit(node, tree.get(node));
    }
  }
}
