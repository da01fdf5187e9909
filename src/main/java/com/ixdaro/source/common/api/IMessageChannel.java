package com.ixdaro.source.common.api;

import com.ixdaro.source.common.api.report.IMessageHandler;
import java.util.Collection;

/**
 * A channel of one topic that a {@link ISource} fills with messages.
 *
 * @param <I> the type of the identifiers of the messages
 * @param <E> the type of the elements
 */
public interface IMessageChannel<I, E> {

  /**
   * @return the topic of the channel
   */
  String getTopic();

  /**
   * @param identifier the identifier of the message
   * @param <T> the type of the identifier
   * @return a new message of this channel
   */
  <T extends I> IMessage<T, E> newMessage(T identifier);

  /**
   * Sends a filled message.
   *
   * @param message a message created by {@link #newMessage(Object)}
   * @param <T> the type of the identifier
   */
  <T extends I> void send(IMessage<T, E> message);

  /**
   * Creates a message holding the elements and sends it.
   *
   * @param identifier the identifier of the message
   * @param elements the elements
   * @param <T> the type of the identifier
   */
  <T extends I> void sendMessage(T identifier, Collection<? extends E> elements);

  /**
   * @param messageHandler the handler told about the messages of this channel
   * @return this channel
   */
  IMessageChannel<I, E> withMessageHandler(IMessageHandler<I> messageHandler);
}
