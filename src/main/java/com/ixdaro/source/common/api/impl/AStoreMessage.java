package com.ixdaro.source.common.api.impl;

import com.ixdaro.source.common.api.IMessageChunk;
import com.ixdaro.source.common.api.IStoreMessage;
import com.ixdaro.source.common.api.IStoreMessageChunk;
import com.ixdaro.source.common.api.ITuplePublisher;
import com.ixdaro.source.common.api.report.IMessageHandler;
import com.ixdaro.source.common.api.report.IPublicationInfo;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.Getter;

/**
 * Partial implementation of a {@link IStoreMessage message}
 *
 * <p>Whether a message is accumulating when one is not sure that a single message results in a
 * single publication to the datastore. Knowing whether the message is or not accumulating is useful
 * to decide when should not copy an object before <br/>
 * - Non accumulating message sending the object to load directly to the datastore, and only the
 * control of the source can ensure the object will not be used later
 *
 * @param <I> Type of the identifier of the message
 * @param <E> Type of the tuples that will be loaded by the message
 */
public abstract class AStoreMessage<I, E> implements IStoreMessage<I, E> {

  //================================================================================================
  //
  // FIELDS
  //
  //================================================================================================

  /**
   * The identifier used to refer to the object.
   */
  protected final I identifier;

  /**
   * The tuples accumulated by the message
   */
  protected final List<Object[]> tuples;

  /**
   * The publisher used to create and publish tuples
   */
  protected final ITuplePublisher<I> tuplePublisher;

  /**
   * Tells whether the message does accumulation
   */
  protected final boolean accumulate;

  /**
   * The names of the columns of the tuple associated with their index in an array
   */
  @Getter
  protected final Map<String, Integer> columnIndexes;

  /**
   * Object to notify on tuple handling progress, to persist them or perform other persisting
   * operations
   */
  protected IMessageHandler<I> messageHandler;

  //================================================================================================
  //
  // CTOR
  //
  //================================================================================================

  /**
   * Protected ctor. The accumulate parameter indicates whether the tuples are buffered in the
   * message instead of being published directly.
   *
   * @param identifier Operational identifier associated to the message
   * @param publisher Publisher used to output the objects sent through the message
   * @param messageHandler message handler to notify progress
   * @param accumulate Whether the message does storage
   * @param columnIndexes column indexes
   */
  protected AStoreMessage(
      final I identifier,
      final ITuplePublisher<I> publisher,
      final IMessageHandler<I> messageHandler,
      final boolean accumulate,
      final Map<String, Integer> columnIndexes) {
    this.identifier = identifier;
    // Buffer
    this.tuples = new ArrayList<>();
    this.tuplePublisher = publisher;
    this.messageHandler = messageHandler;

    this.accumulate = accumulate;
    this.columnIndexes = columnIndexes;
  }

  //================================================================================================
  //
  // IMPLEMENTATION
  //
  //================================================================================================

  @Override
  public I getIdentifier() {
    return this.identifier;
  }

  @Override
  public boolean isAccumulating() {
    return this.accumulate;
  }

  @Override
  public List<Object[]> getTuples() {
    return this.tuples;
  }

  @Override
  public ITuplePublisher<I> getTuplePublisher() {
    return this.tuplePublisher;
  }

  @Override
  public void append(final IMessageChunk<E> chunk) {

    // Only IStoreMessageChunk is accepted. Any other chunk type throws ClassCastException.
    final IStoreMessageChunk<?> tupleChunk = (IStoreMessageChunk<?>) chunk;

    // Null or empty chunks are ignored: nothing is buffered and nothing is published.
    if (tupleChunk.getTuples() != null && !tupleChunk.getTuples().isEmpty()) {
      if (isAccumulating()) {
        // Chunks may be appended from several threads, so additions lock on the list. getTuples
        // hands out the same list without locking, so readers must lock on it or read after
        // appending ends.
        synchronized (this.tuples) {
          this.tuples.addAll(tupleChunk.getTuples());
        }
      } else {
        // Without accumulation, every non-empty chunk is published immediately, giving one
        // publication per chunk.
        this.tuplePublisher.publish(this, tupleChunk.getTuples());
      }
    }
  }

  @Override
  public void onError(final Throwable e) {
    // These callbacks need a non-null handler. A message built with null throws
    // NullPointerException here.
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


  //================================================================================================
  //
  // UTILITY METHODS TO SIMPLIFY TUPLE BUILDING
  //
  //================================================================================================

  @Override
  public Object read(final String columnName, final Object[] tuple) {
    // Only names in columnIndexes are accepted. The index is not checked against the tuple length,
    // so a shorter tuple throws ArrayIndexOutOfBoundsException.
    final Integer idx = this.columnIndexes.get(columnName);

    if (idx == null) {
      throw new IxdaRoRuntimeException("Non existing column " + columnName);
    }

    return tuple[idx];
  }

  @Override
  public void write(final String columnName, final Object[] tuple, final Object value) {
    // Same lookup rule as read. The tuple is modified in place.
    final Integer idx = this.columnIndexes.get(columnName);

    if (idx == null) {
      throw new IxdaRoRuntimeException("Non existing column " + columnName);
    }

    tuple[idx] = value;
  }


  //================================================================================================
  //
  // MISC
  //
  //================================================================================================

  /**
   * {@inheritDoc}
   */
  @Override
  public String toString() {
    return getClass().getSimpleName() + "[id=" + getIdentifier() + "]";
  }

}
