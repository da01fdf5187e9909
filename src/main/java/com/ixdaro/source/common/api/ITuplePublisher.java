package com.ixdaro.source.common.api;

import java.util.Collection;
import java.util.List;

/**
 * Writes the tuples of a message into its target stores.
 *
 * @param <I> the type of the identifiers of the messages
 */
public interface ITuplePublisher<I> {

  /**
   * @return the names of the stores written by this publisher
   */
  Collection<String> getTargetStores();

  /**
   * Publishes tuples.
   *
   * @param message the message the tuples come from
   * @param tuples the tuples
   */
  void publish(IStoreMessage<? extends I, ?> message, List<Object[]> tuples);
}
