package com.ixdaro.source.common.api;

/**
 * A channel whose messages are published into stores.
 *
 * @param <I> the type of the identifiers of the messages
 * @param <E> the type of the elements
 */
public interface IStoreMessageChannel<I, E> extends IMessageChannel<I, E> {

  @Override
  <T extends I> IStoreMessage<T, E> newMessage(T identifier);

  /**
   * @param publisher the publisher of the messages created from now on
   * @return this channel
   */
  IStoreMessageChannel<I, E> withPublisher(ITuplePublisher<I> publisher);

  /**
   * Makes the messages created from now on keep their tuples until they are sent.
   *
   * @return this channel
   */
  IStoreMessageChannel<I, E> accumulate();
}
