package com.ixdaro.source.common.internal;

import com.ixdaro.source.common.api.IMessageChunk;
import com.ixdaro.source.common.api.IStoreMessage;
import com.ixdaro.source.common.api.IStoreMessageChunk;
import com.ixdaro.source.common.api.ITranslator;
import com.ixdaro.source.common.api.ITuplePublisher;
import com.ixdaro.source.common.api.report.IMessageHandler;
import com.ixdaro.source.common.api.report.IPublicationInfo;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A basic implementation of {@link IStoreMessage} that stores the tuples in a list and writes the
 * tuples when the message completes processing
 *
 */
public class StoreMessage<I,E> implements IStoreMessage<I,E> {

	/** The identifier of the message. */
	protected final I identifier;

	/** The tuples generate as a result of the conversion of incoming data. */
	protected final List<Object[]> tuples;

	/**
	 * The publisher that will write this {@link StoreMessage#tuples} list.
	 */
	protected final ITuplePublisher<? super I> tuplePublisher;

	/** If the publisher should accumulate tuples during a message processing to write them at once */
	protected final boolean accumulate;

	/** The handler of the message to notify on errors/started/published */
	protected IMessageHandler<? super I> messageHandler;

	/** The translator of the incoming data */
	protected final ITranslator<E, Object[], ?> translator;


	/**
	 * The handler must be non-null, since onError, onStarted and onPublished call it without a
	 * check.
	 */
	public StoreMessage(
			I identifier,
			ITranslator<E, Object[], ?> translator,
			ITuplePublisher<? super I> publisher,
			IMessageHandler<? super I> messageHandler,
			boolean accumulate) {
		this.identifier = identifier;
		// Owned by this message and filled only in accumulating mode.
		this.tuples = new ArrayList<>();
		this.tuplePublisher = publisher;
		this.messageHandler = messageHandler;
		this.accumulate = accumulate;
		this.translator = translator;
	}

	@Override
	public I getIdentifier() {
		return identifier;
	}

	/** {@return true if it accumulates all tuples} */
	@Override
	public boolean isAccumulating() {
		return accumulate;
	}

	@Override
	public List<Object[]> getTuples() {
		return tuples;
	}

	@Override
	public ITuplePublisher<? super I> getTuplePublisher() {
		return tuplePublisher;
	}

	@Override
	public void append(IMessageChunk<E> chunk) {
		// Chunks that do not implement IStoreMessageChunk throw ClassCastException here.
		final IStoreMessageChunk<?> tupleChunk = (IStoreMessageChunk<?>) chunk;

		// Null or empty chunks are skipped, so the publisher is never called with an empty list
		// from here.
		if (tupleChunk.getTuples() != null && !tupleChunk.getTuples().isEmpty()) {

			if (isAccumulating()) {
				// Locked so that chunks appended from several threads do not corrupt the list.
				synchronized (tuples) {
					tuples.addAll(tupleChunk.getTuples());
				}
			} else {
				// Without accumulation each chunk is published immediately, so one message can
				// cause several publish calls.
				this.tuplePublisher.publish(this, tupleChunk.getTuples());
			}

		}
	}

	@Override
	public void onError(Throwable e) {
		this.messageHandler.onError(this.identifier, e);
	}

	@Override
	public void onStarted() {
		this.messageHandler.onMessageStarted(this.identifier);
	}

	@Override
	public void onPublished(IPublicationInfo info) {
		this.messageHandler.onMessagePublished(this.identifier, info);
	}

	@Override
	public TupleMessageChunk<E> newChunk() {
		return new TupleMessageChunk<E>(this.translator);
	}

	@Override
	public Object read(String columnName, Object[] tuple) {
		// An unknown column name raises an exception instead of yielding null.
		Integer idx = this.translator.getColumnIndexes().get(columnName);
		if (idx == null) {
			throw new IxdaRoRuntimeException("Non existing column " + columnName);
		}

		return tuple[idx];
	}

	@Override
	public void write(String columnName, Object[] tuple, Object value) {
		Integer idx = this.translator.getColumnIndexes().get(columnName);
		if (idx == null) {
			throw new IxdaRoRuntimeException("Non existing column " + columnName);
		}

		tuple[idx] = value;
	}

	@Override
	public Map<String, Integer> getColumnIndexes() {
		return translator.getColumnIndexes();
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[id=" + getIdentifier() + "]";
	}

}
