package com.ixdaro.source.common.api.impl;

import com.ixdaro.source.common.api.IMessage;
import com.ixdaro.source.common.api.IMessageChannel;
import com.ixdaro.source.common.api.IMessageChunk;
import com.ixdaro.source.common.api.report.IMessageHandler;

import java.util.Collection;

/**
 * Partial implementation for an {@link IMessageChannel abstract message channel}
 *
 * @param <I> Type of the identifiers of the messages
 * @param <E> Type of the tuples that will be sent by the message channel
 */
public abstract class AMessageChannel<I, E> implements IMessageChannel<I, E> {

  //================================================================================================
  //
  // FIELDS
  //
  //================================================================================================

  /**
   * The topic label used to register the message channel
   */
  protected final String topic;

  /**
   * Object to notify on message handling progress, to persist them or perform other persisting
   * operations
   */
  protected IMessageHandler<I> messageHandler;

  //================================================================================================
  //
  // CTOR
  //
  //================================================================================================

  /**
   * Simplest ctor available.
   *
   * @param topic topic label for the channel
   */
  protected AMessageChannel(String topic) {
    this.topic = topic;
  }

  //================================================================================================
  //
  // CONCRETE METHODS
  //
  //================================================================================================

  @Override
  public String getTopic() {
    return this.topic;
  }

  /**
   * {@inheritDoc}
   *
   * This <code>sendMessage(...)</code> method is simply convenient as it creates the message itself
   * from the list of tuples.
   */
  @Override
  public <T extends I> void sendMessage(T identifier, Collection<? extends E> elements) {

    // Exactly one message with a single chunk holding every element. The message is sent even when
    // the collection is empty.
    final IMessage<T, E> message = newMessage(identifier);
    final IMessageChunk<E> chunk = message.newChunk();

    // Elements are appended in the collection's iteration order. A null collection throws
    // NullPointerException before anything is sent.
    for (final E element : elements) {
      chunk.append(element);
    }

    // Sending happens only after all elements are appended. An exception from append means the
    // message is never sent.
    this.send(message);
  }

  //================================================================================================
  //
  // IMPLEMENTATION
  //
  //================================================================================================

  @Override
  public IMessageChannel<I, E> withMessageHandler(IMessageHandler<I> messageHandler) {
    // This replaces any previous handler rather than adding one. It returns this so the call can
    // be chained after channel creation.
    this.messageHandler = messageHandler;
    return this;
  }
}
