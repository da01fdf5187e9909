package com.ixdaro.tech.core.internal.graph.impl;

import com.ixdaro.tech.core.internal.graph.IDirectedMultiGraph;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * {@link IDirectedMultiGraph} whose edge value between two nodes is the list of their edges.
 *
 * @param <K> type of the node keys
 * @param <V> type of the node values
 * @param <E> type of one edge
 */
public class DirectedMultiGraph<K, V, E> extends DirectedGraph<K, V, Collection<E>>
    implements IDirectedMultiGraph<K, V, E> {

  private static final long serialVersionUID = 1L;

  @Override
  public void addEdge(final K from, final K to, final E edge) {
    Collection<E> edges = getEdge(from, to);
    if (edges == null) {
      edges = new ArrayList<>();
      setEdge(from, to, edges);
    }
    edges.add(edge);
  }

  @Override
  public Collection<E> getSingleEdges() {
    final List<E> result = new ArrayList<>();
    getEdges().forEach(result::addAll);
    return result;
  }

  @Override
  @SuppressWarnings("unchecked")
  public DirectedMultiGraph<K, V, E> clone() {
    final DirectedMultiGraph<K, V, E> copy = (DirectedMultiGraph<K, V, E>) super.clone();
    copy.outEdges.forEach((from, out) -> out.replaceAll((to, edges) -> {
      final Collection<E> edgesCopy = new ArrayList<>(edges);
      copy.inEdges.get(to).put(from, edgesCopy);
      return edgesCopy;
    }));
    return copy;
  }
}
