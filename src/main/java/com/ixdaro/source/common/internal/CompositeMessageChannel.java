package com.ixdaro.source.common.internal;

import com.ixdaro.source.common.api.IMessage;
import com.ixdaro.source.common.api.IMessageChannel;
import com.ixdaro.source.common.api.IMessageChunk;
import com.ixdaro.source.common.api.impl.AMessageChannel;
import com.ixdaro.source.common.api.report.IMessageHandler;
import com.ixdaro.source.common.api.report.IPublicationInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * {@link IMessageChannel} composed of other channels which allows sending messages through all
 * underlying channels.
 */
public class CompositeMessageChannel<I, E> extends AMessageChannel<I, E> {

  /** Underlying channels. */
  protected final List<? extends IMessageChannel<I, E>> channels;

  /**
   * Constructor.
   *
   * @param channels underlying.
   */
  public CompositeMessageChannel(List<? extends IMessageChannel<I, E>> channels) {
    // The topic is validated before any field is set, so an empty list or mixed topics fail
    // construction.
    super(extractTopic(channels));
    this.channels = channels;
  }

  /**
   * Extract the topic from the underlying channels list.
   *
   * @param channels the channels.
   * @return the associated topic.
   * @throws IllegalArgumentException if {@code channels} is empty, or if the channels do not share
   *     the same topic.
   */
  protected static String extractTopic(List<? extends IMessageChannel<?, ?>> channels) {
    if (channels == null || channels.isEmpty()) {
      throw new IllegalArgumentException("At least one underlying channel is required: " + channels);
    }
    // The first channel's topic is the reference. Objects.equals accepts channels whose topics are
    // all null.
    final String topic = channels.get(0).getTopic();
    for (IMessageChannel<?, ?> channel : channels) {
      if (!Objects.equals(topic, channel.getTopic())) {
        throw new IllegalArgumentException(
            "Topics must be the same: " + topic + " != " + channel.getTopic());
      }
    }
    return topic;
  }

  @Override
  public <T extends I> IMessage<T, E> newMessage(T identifier) {
    // One underlying message per channel, in channel order. send and append rely on index c
    // pairing each channel with its message.
    final List<IMessage<T, E>> messages = new ArrayList<>(channels.size());
    for (IMessageChannel<I, E> channel : channels) {
      messages.add(channel.newMessage(identifier));
    }
    // The composite keeps its own handler, which it notifies after the underlying messages.
    return new CompositeMessage<>(messages, messageHandler);
  }

  @Override
  public <T extends I> void send(IMessage<T, E> message) {
    List<? extends IMessageChannel<I, E>> channels = this.channels;

    for (int c = 0, count = channels.size(); c < count; c++) {
      // The cast requires a message built by this channel's newMessage. Any other IMessage throws
      // ClassCastException.
      channels.get(c).send(((CompositeMessage<I, T, E>) message).messages.get(c));
    }
  }

  @Override
  public IMessageChannel<I, E> withMessageHandler(IMessageHandler<I> messageHandler) {
    // Also pushed to every underlying channel. With two StoreMessageChannels underneath, one
    // composite onError reaches this handler three times: once per underlying message, plus once
    // from the composite.
    super.withMessageHandler(messageHandler);
    if (channels != null) {
      for (IMessageChannel<I, E> channel1 : channels) {
        channel1.withMessageHandler(messageHandler);
      }
    }
    return this;
  }

  /**
   * {@link IMessage} composed of other messages receiving data.
   * @param <I> type of message identifiers.
   * @param <T> type of message identifiers for current message.
   * @param <E> type of elements received by the message.
   */
  protected static class CompositeMessage<I, T extends I, E> implements IMessage<T, E> {

    /** Underlying messages. */
    protected final List<IMessage<T, E>> messages;
    /** Handles the errors of the message. */
    protected final IMessageHandler<I> messageHandler;

    /**
     * Constructor.
     * @param messages underlying.
     * @param messageHandler for the message.
     */
    protected CompositeMessage(List<IMessage<T, E>> messages, IMessageHandler<I> messageHandler) {
      this.messages = messages;
      this.messageHandler = messageHandler;
    }

    @Override
    public T getIdentifier() {
      // Every underlying message got the same identifier in newMessage, so the first stands for
      // all.
      return messages.get(0).getIdentifier();
    }

    @Override
    public IMessageChunk<E> newChunk() {
      final List<IMessageChunk<E>> chunks = new ArrayList<>(messages.size());
      for (IMessage<? extends I, E> message : messages) {
        chunks.add(message.newChunk());
      }
      // The chunks stay in message order, matching the index pairing in append.
      return new CompositeChunk<>(chunks);
    }

    @Override
    public void append(IMessageChunk<E> chunk) {
      List<IMessage<T, E>> messages = this.messages;

      for (int c = 0, count = messages.size(); c < count; c++) {
        // The cast requires a chunk from newChunk. Index c pairs each message with its own chunk.
        messages.get(c).append(((CompositeChunk<E>) chunk).chunks.get(c));
      }
    }

    @Override
    public void onError(Throwable e) {
      for (IMessage<T, E> message : messages) {
        message.onError(e);
      }
      if (messageHandler != null) {
        messageHandler.onError(getIdentifier(), e);
      }
    }

    @Override
    public void onStarted() {
      for (IMessage<T, E> message : messages) {
        message.onStarted();
      }
      if (messageHandler != null) {
        messageHandler.onMessageStarted(getIdentifier());
      }
    }

    @Override
    public void onPublished(IPublicationInfo info) {
      for (IMessage<? extends I, E> message : messages) {
        message.onPublished(info);
      }
      if (messageHandler != null) {
        messageHandler.onMessagePublished(getIdentifier(), info);
      }
    }

    /**
     * {@link IMessageChunk} composed of other message chunks receiving data.
     * @param <E> type of elements received by the chunk.
     */
    protected static class CompositeChunk<E> implements IMessageChunk<E> {

      /** Underlying chunks. */
      protected final List<? extends IMessageChunk<E>> chunks;

      /**
       * Constructor.
       * @param chunks underlying.
       */
      protected CompositeChunk(List<? extends IMessageChunk<E>> chunks) {
        this.chunks = chunks;
      }

      @Override
      public boolean append(E data) {
        List<? extends IMessageChunk<E>> chunks = this.chunks;

        boolean accepted = false;

        for (int c = 0, count = chunks.size(); c < count; c++) {
          // append is evaluated before the OR, so every chunk receives the data even after one has
          // accepted it. The result is true if any chunk accepted it.
          accepted = chunks.get(c).append(data) || accepted;
        }

        return accepted;
      }
    }
  }
}
