/*
 * Gives a read-only view of a multigraph: each query is passed to the wrapped graph and each
 * change method throws UnsupportedOperationException. Most collections and maps it returns are
 * wrapped in unmodifiable views, so callers see later changes made to the wrapped graph but cannot
 * write through the view. It holds no state of its own apart from the wrapped graph.
 */
package com.ixdaro.tech.core.internal.graph.impl;

import com.ixdaro.tech.core.internal.graph.IDirectedGraph;
import com.ixdaro.tech.core.internal.graph.IDirectedMultiGraph;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * A read-only view of an {@link IDirectedMultiGraph}: every change throws
 * {@link UnsupportedOperationException}.
 *
 * @param <K> type of the node keys
 * @param <V> type of the node values
 * @param <E> type of one edge
 */
public class UnmodifiableDirectedMultiGraph<K, V, E> implements IDirectedMultiGraph<K, V, E> {

  /**
   * The wrapped graph; every read goes to it, so the view always shows its current contents.
   */
  private final IDirectedMultiGraph<K, V, E> underlying;

  /** @param underlying the viewed graph */
  public UnmodifiableDirectedMultiGraph(final IDirectedMultiGraph<K, V, E> underlying) {
    this.underlying = underlying;
  }

  /**
   * Returns the exception instead of throwing it, so each change method can write "throw
   * readOnly()" and the compiler knows that the method ends there.
   */
  private static UnsupportedOperationException readOnly() {
    return new UnsupportedOperationException("This graph cannot be modified");
  }

  @Override
  public void addEdge(final K from, final K to, final E edge) {
    throw readOnly();
  }

  @Override
  public Collection<E> getSingleEdges() {
    // The result is wrapped so that a caller cannot add edges to, or remove edges from, the
    // collection that the wrapped graph returns.
    return Collections.unmodifiableCollection(underlying.getSingleEdges());
  }

  @Override
  public void addNode(final K key, final V value) {
    throw readOnly();
  }

  @Override
  public Collection<E> setEdge(final K from, final K to, final Collection<E> edge) {
    throw readOnly();
  }

  @Override
  public void removeEdge(final K from, final K to) {
    throw readOnly();
  }

  @Override
  public Collection<E> getEdge(final K from, final K to) {
    final Collection<E> edges = underlying.getEdge(from, to);
    // A missing edge comes back as null and is returned as null, because
    // Collections.unmodifiableCollection throws NullPointerException on a null argument.
    return edges == null ? null : Collections.unmodifiableCollection(edges);
  }

  @Override
  public boolean hasEdge(final K from, final K to) {
    return underlying.hasEdge(from, to);
  }

  @Override
  public Collection<Collection<E>> getEdges() {
    return Collections.unmodifiableCollection(underlying.getEdges());
  }

  @Override
  public K getTo(final K from, final Collection<E> edge) {
    return underlying.getTo(from, edge);
  }

  @Override
  public Map<K, Collection<E>> getEdgesFrom(final K from) {
    return Collections.unmodifiableMap(underlying.getEdgesFrom(from));
  }

  @Override
  public Map<K, Collection<E>> getEdgesTo(final K to) {
    return Collections.unmodifiableMap(underlying.getEdgesTo(to));
  }

  @Override
  public Set<K> getReachers(final Set<K> included) {
    return underlying.getReachers(included);
  }

  @Override
  public Set<K> getReached(final Set<K> included) {
    return underlying.getReached(included);
  }

  @Override
  public void moveKey(final K from, final K to) {
    throw readOnly();
  }

  @Override
  public IDirectedGraph<K, V, Collection<E>> filterEdges(final Predicate<Collection<E>> filter) {
    return underlying.filterEdges(filter);
  }

  @Override
  public boolean isAcyclic() {
    return underlying.isAcyclic();
  }

  @Override
  public int size() {
    return underlying.size();
  }

  @Override
  public boolean isEmpty() {
    return underlying.isEmpty();
  }

  @Override
  public boolean containsKey(final Object key) {
    return underlying.containsKey(key);
  }

  @Override
  public boolean containsValue(final Object value) {
    return underlying.containsValue(value);
  }

  @Override
  public V get(final Object key) {
    return underlying.get(key);
  }

  @Override
  public V put(final K key, final V value) {
    throw readOnly();
  }

  @Override
  public V remove(final Object key) {
    throw readOnly();
  }

  @Override
  public void putAll(final Map<? extends K, ? extends V> m) {
    throw readOnly();
  }

  @Override
  public void clear() {
    throw readOnly();
  }

  @Override
  public Set<K> keySet() {
    return Collections.unmodifiableSet(underlying.keySet());
  }

  @Override
  public Collection<V> values() {
    return Collections.unmodifiableCollection(underlying.values());
  }

  @Override
  public Set<Map.Entry<K, V>> entrySet() {
    // Goes through an unmodifiable map instead of wrapping the entry set directly: entries from a
    // plain unmodifiable set would still allow setValue, whereas these entries throw on it too.
    return Collections.unmodifiableMap(underlying).entrySet();
  }

  @Override
  public boolean equals(final Object o) {
    // A view equals itself and otherwise answers as the wrapped graph does, so view.equals(graph)
    // is true whenever the wrapped graph considers the other object equal.
    return o == this || underlying.equals(o);
  }

  @Override
  public int hashCode() {
    // Uses the wrapped graph's hash so that it agrees with equals above.
    return underlying.hashCode();
  }

  @Override
  public String toString() {
    return underlying.toString();
  }
}
