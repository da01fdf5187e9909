/*
 * Checks the graph visit organizer on a multigraph of stores with owner-to-target references, and
 * on a tree. Visits run owners first (DIRECT) or targets first (INDIRECT). A cycle makes a visit
 * throw, and depth-first tree visits order children with the given comparator.
 */
package com.ixdaro.tech.core.internal.graph.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ixdaro.tech.core.internal.graph.IDirectedGraphVisitor.VisitDirection;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import org.junit.jupiter.api.Test;

class DirectedGraphVisitOrganizerTest {

  /** Stores with references owner -> target: a -> b -> c, a -> c, d alone. */
  private static DirectedMultiGraph<String, String, String> storeGraph() {
    final DirectedMultiGraph<String, String, String> graph = new DirectedMultiGraph<>();
    for (final String s : List.of("c", "b", "a", "d")) {
      graph.addNode(s, s.toUpperCase());
    }
    graph.addEdge("a", "b", "ab");
    graph.addEdge("b", "c", "bc");
    graph.addEdge("a", "c", "ac1");
    graph.addEdge("a", "c", "ac2");
    return graph;
  }

  @Test
  void visitsOwnersFirstOrTargetsFirst() throws VisitException {
    final DirectedMultiGraph<String, String, String> graph = storeGraph();
    final List<String> direct = new ArrayList<>();
    new DirectedGraphVisitOrganizer().accept(graph, (k, v) -> direct.add(v), VisitDirection.DIRECT);
    // Nodes with no incoming edge (A, D) come first, then B, then C, which depends on both a and
    // b.
    assertEquals(List.of("A", "D", "B", "C"), direct);

    final List<String> indirect = new ArrayList<>();
    new DirectedGraphVisitOrganizer()
        .accept(graph, Set.of("a", "c"), (k, v) -> indirect.add(k), VisitDirection.INDIRECT);
    assertEquals(List.of("c", "a"), indirect);

    // Reachers and reached both include the starting node b itself.
    assertEquals(Set.of("a", "b"), graph.getReachers(Set.of("b")));
    assertEquals(Set.of("b", "c"), graph.getReached(Set.of("b")));
  }

  @Test
  void cycleIsReportedAndNotVisited() {
    final DirectedMultiGraph<String, String, String> graph = storeGraph();
    // Adding c -> a closes a -> b -> c -> a.
    graph.addEdge("c", "a", "ca");
    assertFalse(graph.isAcyclic());
    assertEquals(1, graph.getCycles().size());
    // The single reported cycle holds all three nodes a, b and c.
    assertEquals(Set.of("a", "b", "c"), Set.copyOf(graph.getCycles().get(0)));
    assertThrows(
        VisitException.class,
        () -> new DirectedGraphVisitOrganizer().accept(graph, (k, v) -> {}, VisitDirection.DIRECT));
  }

  @Test
  void treeDepthFirstOrder() throws VisitException {
    // Root 0; children 2 and 1 are added in that order, and 3 is added under 1.
    final Tree<Integer, String, String> tree = new Tree<>(0, "root");
    tree.addChild(0, 2, "two", "e2");
    tree.addChild(0, 1, "one", "e1");
    tree.addChild(1, 3, "three", "e3");
    final List<Integer> pre = new ArrayList<>();
    final List<Integer> post = new ArrayList<>();
    final DirectedGraphVisitOrganizer organizer = new DirectedGraphVisitOrganizer();
    organizer.acceptDepthFirst(tree, (k, v) -> pre.add(k), VisitDirection.DIRECT, Integer::compare);
    organizer.acceptDepthFirst(tree, (k, v) -> post.add(k), VisitDirection.INDIRECT, Integer::compare);
    // The comparator visits child 1 before 2 despite their insertion order. Pre-order gives 0, 1,
    // 3, 2 and post-order gives 3, 1, 2, 0.
    assertEquals(List.of(0, 1, 3, 2), pre);
    assertEquals(List.of(3, 1, 2, 0), post);
    assertEquals(1, tree.getParent(3));
    // Following the edge labelled e2 from 0 leads to node 2.
    assertEquals(2, tree.getTo(0, "e2"));
  }
}
