package com.ixdaro.source.common.api;

import com.ixdaro.source.common.api.report.IPublicationInfo;

/**
 * A unit of work sent through a {@link IMessageChannel}: chunks of elements, and the callbacks of
 * its life cycle.
 *
 * @param <I> the type of the identifier of the message
 * @param <E> the type of the elements
 */
public interface IMessage<I, E> {

  /**
   * @return the identifier of the message
   */
  I getIdentifier();

  /**
   * @return a new empty chunk for this message
   */
  IMessageChunk<E> newChunk();

  /**
   * Adds a filled chunk to the message.
   *
   * @param chunk a chunk created by {@link #newChunk()}
   */
  void append(IMessageChunk<E> chunk);

  /**
   * Called when handling the message failed.
   *
   * @param e the failure
   */
  void onError(Throwable e);

  /** Called before the message starts being filled. */
  void onStarted();

  /**
   * Called when the message has been published.
   *
   * @param info the publication result
   */
  void onPublished(IPublicationInfo info);
}
