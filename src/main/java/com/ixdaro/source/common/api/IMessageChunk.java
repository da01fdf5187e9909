package com.ixdaro.source.common.api;

/**
 * A part of a message, filled element by element.
 *
 * @param <E> the type of the elements
 */
public interface IMessageChunk<E> {

  /**
   * @param element the element to add
   * @return whether the element was kept
   */
  boolean append(E element);
}
