package com.ixdaro.tech.core.internal.graph.impl;

/**
 * Visits the nodes of a tree.
 *
 * @param <N> type of the nodes
 * @param <C> type of the context given to each visit
 */
public interface ITreeVisitor<N, C> {

  /**
   * @param args what the context is made of
   * @return the context given to each visit
   */
  C createContext(Object... args);

  /**
   * @param node the visited node
   * @param context the context
   * @return whether the walk goes on
   */
  boolean visit(N node, C context);
}
