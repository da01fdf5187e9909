/*
 * Stores a directed graph in three linked hash maps: node values by key, and for each key its
 * outgoing edges by target and its incoming edges by source. setEdge, removeEdge and remove update
 * both edge maps together, so the incoming map mirrors the outgoing one and lookups work in either
 * direction. The Map methods act on the node map, and among them only remove and clear also touch
 * edges. Reachability, key renaming, edge filtering and cycle search are built on these maps, and
 * every iteration follows insertion order.
 */
package com.ixdaro.tech.core.internal.graph.impl;

import com.ixdaro.tech.core.internal.graph.IDirectedGraph;
import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * {@link IDirectedGraph} kept in linked hash maps: nodes and edges are iterated in insertion order.
 * The map views ({@link #keySet()}, {@link #values()}, {@link #entrySet()}) are read-only.
 *
 * @param <K> type of the node keys
 * @param <V> type of the node values
 * @param <E> type of the edges
 */
public class DirectedGraph<K, V, E> implements IDirectedGraph<K, V, E>, Serializable, Cloneable {

  private static final long serialVersionUID = 1L;

  /** The nodes. */
  protected LinkedHashMap<K, V> nodes = new LinkedHashMap<>();

  /** For each node, the edges leaving it, by target. */
  protected LinkedHashMap<K, LinkedHashMap<K, E>> outEdges = new LinkedHashMap<>();

  /** For each node, the edges reaching it, by source. */
  protected LinkedHashMap<K, LinkedHashMap<K, E>> inEdges = new LinkedHashMap<>();

  @Override
  public void addNode(final K key, final V value) {
    // Replaces the value of an existing key without touching its edges.
    nodes.put(key, value);
  }

  @Override
  public E setEdge(final K from, final K to, final E edge) {
    // Neither endpoint is checked against nodes, so an edge may name a key that was never added.
    // Both maps are written so the incoming view stays a mirror, and the returned previous edge
    // comes from the outgoing map.
    inEdges.computeIfAbsent(to, k -> new LinkedHashMap<>()).put(from, edge);
    return outEdges.computeIfAbsent(from, k -> new LinkedHashMap<>()).put(to, edge);
  }

  /**
   * Only moveKey calls this check.
   */
  private void checkNode(final K key) {
    if (!nodes.containsKey(key)) {
      throw new IllegalArgumentException("Unknown node: " + key);
    }
  }

  @Override
  public void removeEdge(final K from, final K to) {
    // Missing endpoints or edges are ignored, so removing an absent edge does nothing.
    final Map<K, E> out = outEdges.get(from);
    if (out != null) {
      out.remove(to);
    }
    final Map<K, E> in = inEdges.get(to);
    if (in != null) {
      in.remove(from);
    }
  }

  @Override
  public E getEdge(final K from, final K to) {
    final Map<K, E> out = outEdges.get(from);
    return out == null ? null : out.get(to);
  }

  @Override
  public boolean hasEdge(final K from, final K to) {
    final Map<K, E> out = outEdges.get(from);
    return out != null && out.containsKey(to);
  }

  @Override
  public Collection<E> getEdges() {
    // A fresh list in source-then-target insertion order; equal edge values on different pairs
    // appear once per pair.
    final List<E> edges = new ArrayList<>();
    outEdges.values().forEach(m -> edges.addAll(m.values()));
    return edges;
  }

  @Override
  public K getTo(final K from, final E edge) {
    // Scans the targets in insertion order and returns the first whose edge equals the given one,
    // so with two equal edges the earlier target wins.
    final Map<K, E> out = outEdges.get(from);
    if (out != null) {
      for (final Map.Entry<K, E> e : out.entrySet()) {
        if (Objects.equals(e.getValue(), edge)) {
          return e.getKey();
        }
      }
    }
    return null;
  }

  @Override
  public Map<K, E> getEdgesFrom(final K from) {
    final Map<K, E> out = outEdges.get(from);
    // The wrapper is read-only but live: later setEdge calls show through it.
    return out == null ? Collections.emptyMap() : Collections.unmodifiableMap(out);
  }

  @Override
  public Map<K, E> getEdgesTo(final K to) {
    final Map<K, E> in = inEdges.get(to);
    return in == null ? Collections.emptyMap() : Collections.unmodifiableMap(in);
  }

  @Override
  public Set<K> getReachers(final Set<K> included) {
    return closure(included, inEdges);
  }

  @Override
  public Set<K> getReached(final Set<K> included) {
    return closure(included, outEdges);
  }

  /**
   * Breadth-first walk that adds each newly found key once; start keys are always in the result.
   * With edges a->b and b->c, getReached({a}) gives [a, b, c] and getReachers({c}) gives [c, b,
   * a].
   */
  private Set<K> closure(final Set<K> start, final Map<K, LinkedHashMap<K, E>> edges) {
    final Set<K> result = new LinkedHashSet<>(start);
    final Deque<K> toVisit = new ArrayDeque<>(start);
    while (!toVisit.isEmpty()) {
      final Map<K, E> next = edges.get(toVisit.poll());
      if (next != null) {
        for (final K k : next.keySet()) {
          if (result.add(k)) {
            toVisit.add(k);
          }
        }
      }
    }
    return result;
  }

  @Override
  public void moveKey(final K from, final K to) {
    checkNode(from);
    if (nodes.containsKey(to)) {
      throw new IllegalArgumentException("The node " + to + " already exists");
    }
    // The edges are copied before remove, because remove detaches them from the neighbours' maps.
    final Map<K, E> out = new LinkedHashMap<>(getEdgesFrom(from));
    final Map<K, E> in = new LinkedHashMap<>(getEdgesTo(from));
    final V value = remove(from);
    addNode(to, value);
    // A self-loop from->from is re-created as to->to; other targets keep their edge from the new
    // key.
    out.forEach((target, edge) -> setEdge(to, target.equals(from) ? to : target, edge));
    in.forEach((source, edge) -> {
      // The self-loop is skipped here because the outgoing pass has already re-created it.
      if (!source.equals(from)) {
        setEdge(source, to, edge);
      }
    });
  }

  /**
   * Removes a node and its edges.
   *
   * @param key the node
   * @return its value, or {@code null}
   */
  public V removeNode(final K key) {
    return remove(key);
  }

  /**
   * @param clazz a type of keys
   * @return the node keys of that type
   */
  public <T> Set<T> keySet(final Class<T> clazz) {
    return nodes.keySet().stream().filter(clazz::isInstance).map(clazz::cast)
        .collect(Collectors.toCollection(LinkedHashSet::new));
  }

  @Override
  public DirectedGraph<K, V, E> filterEdges(final Predicate<E> filter) {
    // The copy shares node keys, values and edge objects with this graph; only the maps are new.
    final DirectedGraph<K, V, E> result = new DirectedGraph<>();
    result.nodes.putAll(nodes);
    outEdges.forEach((from, out) -> out.forEach((to, edge) -> {
      if (filter.test(edge)) {
        result.setEdge(from, to, edge);
      }
    }));
    return result;
  }

  @Override
  public boolean isAcyclic() {
    // A node with an edge to itself counts as a cycle, so it makes the graph cyclic.
    return getCycles().isEmpty();
  }

  /**
   * @return the groups of nodes that lie on a cycle: each group is a strongly connected part of
   *     the graph with a cycle through all its nodes
   */
  public List<List<K>> getCycles() {
    // Tarjan's algorithm, iterative.
    final Map<K, Integer> index = new LinkedHashMap<>();
    final Map<K, Integer> low = new LinkedHashMap<>();
    final Deque<K> stack = new ArrayDeque<>();
    final Set<K> onStack = new LinkedHashSet<>();
    final List<List<K>> cycles = new ArrayList<>();
    for (final K root : nodes.keySet()) {
      if (index.containsKey(root)) {
        continue;
      }
      // Each frame holds a node and an iterator over a snapshot of its targets, so the loop can
      // resume a node where it stopped without recursion.
      final Deque<Object[]> work = new ArrayDeque<>();
      work.push(new Object[] {root, new ArrayList<>(getEdgesFrom(root).keySet()).iterator()});
      // Indexes count up in discovery order; low starts equal to the index and falls when a back
      // edge is found.
      index.put(root, index.size());
      low.put(root, index.get(root));
      stack.push(root);
      onStack.add(root);
      while (!work.isEmpty()) {
        final Object[] frame = work.peek();
        @SuppressWarnings("unchecked")
        final K node = (K) frame[0];
        @SuppressWarnings("unchecked")
        final java.util.Iterator<K> it = (java.util.Iterator<K>) frame[1];
        if (it.hasNext()) {
          final K next = it.next();
          if (!index.containsKey(next)) {
            index.put(next, index.size());
            low.put(next, index.get(next));
            stack.push(next);
            onStack.add(next);
            work.push(new Object[] {next, new ArrayList<>(getEdgesFrom(next).keySet()).iterator()});
          } else if (onStack.contains(next)) {
            // The target is already on the stack, so it belongs to the current component and its
            // index can lower this node's low.
            low.put(node, Math.min(low.get(node), index.get(next)));
          }
        } else {
          work.pop();
          if (!work.isEmpty()) {
            @SuppressWarnings("unchecked")
            final K parent = (K) work.peek()[0];
            // Passes the finished child's low up to its parent, as the return from a recursive
            // call would.
            low.put(parent, Math.min(low.get(parent), low.get(node)));
          }
          // Low equal to index makes this node the root of a strongly connected part, which lies
          // on the stack above it.
          if (low.get(node).equals(index.get(node))) {
            final List<K> component = new ArrayList<>();
            K k;
            do {
              k = stack.pop();
              onStack.remove(k);
              component.add(k);
            } while (!k.equals(node));
            // A single node counts only with a self-loop. Reversing restores discovery order: for
            // a->b and b->a the pops give [b, a], kept as [a, b].
            if (component.size() > 1 || hasEdge(node, node)) {
              Collections.reverse(component);
              cycles.add(component);
            }
          }
        }
      }
    }
    return cycles;
  }

  @Override
  @SuppressWarnings("unchecked")
  public DirectedGraph<K, V, E> clone() {
    try {
      final DirectedGraph<K, V, E> copy = (DirectedGraph<K, V, E>) super.clone();
      // Each map is copied one level down, so adding or removing edges on the copy leaves this
      // graph unchanged; keys, values and edges themselves are shared.
      copy.nodes = new LinkedHashMap<>(nodes);
      copy.outEdges = new LinkedHashMap<>();
      copy.inEdges = new LinkedHashMap<>();
      outEdges.forEach((k, m) -> copy.outEdges.put(k, new LinkedHashMap<>(m)));
      inEdges.forEach((k, m) -> copy.inEdges.put(k, new LinkedHashMap<>(m)));
      return copy;
    } catch (final CloneNotSupportedException e) {
      throw new IllegalStateException(e);
    }
  }

  // Map

  @Override
  public int size() {
    return nodes.size();
  }

  @Override
  public boolean isEmpty() {
    return nodes.isEmpty();
  }

  @Override
  public boolean containsKey(final Object key) {
    return nodes.containsKey(key);
  }

  @Override
  public boolean containsValue(final Object value) {
    return nodes.containsValue(value);
  }

  @Override
  public V get(final Object key) {
    return nodes.get(key);
  }

  @Override
  public V put(final K key, final V value) {
    // Same as addNode: edges are untouched.
    return nodes.put(key, value);
  }

  @Override
  public V remove(final Object key) {
    // Returns null for an unknown key, which cannot be told apart from a node whose value is null.
    if (!nodes.containsKey(key)) {
      return null;
    }
    // Each outgoing edge is also removed from its target's incoming map, keeping the two maps
    // mirrored.
    final Map<K, E> out = outEdges.remove(key);
    if (out != null) {
      out.keySet().forEach(to -> {
        final Map<K, E> in = inEdges.get(to);
        if (in != null) {
          in.remove(key);
        }
      });
    }
    // Each incoming edge is also removed from its source's outgoing map.
    final Map<K, E> in = inEdges.remove(key);
    if (in != null) {
      in.keySet().forEach(from -> {
        final Map<K, E> o = outEdges.get(from);
        if (o != null) {
          o.remove(key);
        }
      });
    }
    return nodes.remove(key);
  }

  @Override
  public void putAll(final Map<? extends K, ? extends V> m) {
    // Adds or replaces node values only; no edges are made.
    nodes.putAll(m);
  }

  @Override
  public void clear() {
    nodes.clear();
    outEdges.clear();
    inEdges.clear();
  }

  @Override
  public Set<K> keySet() {
    // The view is read-only so that no removal can bypass remove and leave edges to a deleted
    // node.
    return Collections.unmodifiableSet(nodes.keySet());
  }

  @Override
  public Collection<V> values() {
    return Collections.unmodifiableCollection(nodes.values());
  }

  @Override
  public Set<Map.Entry<K, V>> entrySet() {
    return Collections.unmodifiableMap(nodes).entrySet();
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof DirectedGraph<?, ?, ?> other)) {
      return false;
    }
    // Incoming edges are not compared because they mirror the outgoing ones.
    return nodes.equals(other.nodes) && outEdges.equals(other.outEdges);
  }

  @Override
  public int hashCode() {
    // Hashing the nodes alone stays consistent with equals, since equal graphs have equal node
    // maps.
    return nodes.hashCode();
  }

  @Override
  public String toString() {
    return "nodes=" + nodes.keySet() + ", edges=" + outEdges;
  }
}
