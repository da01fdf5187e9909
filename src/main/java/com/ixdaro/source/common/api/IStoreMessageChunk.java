package com.ixdaro.source.common.api;

import java.util.List;

/**
 * A chunk that translates its elements into tuples of a store.
 *
 * @param <E> the type of the elements
 */
public interface IStoreMessageChunk<E> extends IMessageChunk<E> {

  /**
   * @return the tuples translated so far
   */
  List<Object[]> getTuples();
}
