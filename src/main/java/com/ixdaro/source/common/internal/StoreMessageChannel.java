package com.ixdaro.source.common.internal;

import com.ixdaro.source.common.api.IMessage;
import com.ixdaro.source.common.api.IMessageChannel;
import com.ixdaro.source.common.api.IMessageChunk;
import com.ixdaro.source.common.api.IStoreMessage;
import com.ixdaro.source.common.api.IStoreMessageChannel;
import com.ixdaro.source.common.api.ITranslator;
import com.ixdaro.source.common.api.ITuplePublisher;
import com.ixdaro.source.common.api.report.IMessageHandler;
import com.ixdaro.source.common.api.report.impl.LogMessageHandler;

import java.util.Collection;
import java.util.Objects;

/**
 * A basic implementation of {@link IStoreMessageChannel} that transforms data into {@link Object[]}
 * */
public class StoreMessageChannel<I, E> implements IStoreMessageChannel<I, E> {

	/** The translator in charge of transforming incoming data into {@link Object[]} */
	protected final ITranslator<E, Object[], ?> translator;

	/**
	 * The topic, used for grouping messages channels by topic and use a single transaction for all
	 * channels of a topic.
	 */
	protected final String topic;

	/**
	 * The publisher that will be used to write transformed data into the datastore, see
	 * {@link IStoreMessage#getTuplePublisher()}.
	 */
	protected volatile ITuplePublisher<I> publisher;

	/**
	 * The handler for errors encountered while processing a message.
	 */
	protected volatile IMessageHandler<I> errorHandler;

	/**
	 * If data should be accumulated and recorded only when a message completes processing (vs when
	 * each chunk is received).
	 */
	protected volatile boolean accumulate;

	/**
	 * Construct the channel
	 *
	 * @param topic the topic for which this message channel is associated
	 * @param translator the translator used to transform incoming data into {@link Object[]}
	 * @param publisher the publisher into which the channel writes data
	 **/
	public StoreMessageChannel(
			String topic,
			ITranslator<E, Object[], ?> translator,
			ITuplePublisher<I> publisher) {
		this.topic = topic;
		this.publisher = publisher;
		// Defaults to logging. withMessageHandler(null) restores this default, so the handler is
		// never null.
		this.errorHandler = new LogMessageHandler<>();
		this.accumulate = false;
		this.translator = translator;
	}

	/**
	 * This method creates a store message. A store message represents a unit of work. It is in charge
	 * of converting incoming data into {@link Object[]}
	 *
	 * @param info - {@inheritDoc}
	 * @return an instance of store message.
	 */

	@Override
	public <T extends I> IStoreMessage<T, E> newMessage(T info) {
		// Publisher, handler and accumulate are captured at creation. Later setter calls affect
		// only messages created afterwards.
		return new StoreMessage<>(info, translator, publisher, errorHandler, accumulate);
	}

	@Override
	public String getTopic() {
		return topic;
	}

	@Override
	public IStoreMessageChannel<I, E> withPublisher(ITuplePublisher<I> publisher) {
		this.publisher = publisher;

		return this;
	}

	@Override
	public IMessageChannel<I, E> withMessageHandler(IMessageHandler<I> errorHandler) {
		// A null handler is replaced by a fresh LogMessageHandler.
		this.errorHandler = Objects.requireNonNullElseGet(errorHandler, LogMessageHandler::new);

		return this;
	}

	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public StoreMessageChannel<I, E> accumulate() {
		// One-way: nothing here switches accumulation off again.
		this.accumulate = true;

		return this;
	}

	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public <T extends I> void send(IMessage<T, E> message) {
		if (message instanceof IStoreMessage<T, E> msg) {
			// Non-accumulating messages were already published chunk by chunk in append, so send
			// publishes nothing for them. An accumulating message publishes all its tuples in one
			// call, even when the list is empty.
			if (msg.isAccumulating() && msg.getTuples() != null) {
				// If there are stored tuples and automatic accumulation is on,
				// ensure that the stored tuples are written to the datastore
				((ITuplePublisher)msg.getTuplePublisher()).publish((IStoreMessage)msg, msg.getTuples());
			}
		} else {
			// Only store messages can be sent through this channel.
			throw new UnsupportedOperationException("Unsupported message type: " + message);
		}
	}

	@Override
	public <T extends I> void sendMessage(T identifier, Collection<? extends E> elements) {
		// All elements go into a single chunk, then the message is sent. onStarted and onPublished
		// are not called here.
		final IMessage<T, E> message = newMessage(identifier);

		final IMessageChunk<E> chunk = message.newChunk();
		for (final E line : elements) {
			chunk.append(line);
		}
		message.append(chunk);

		this.send(message);
	}
}
