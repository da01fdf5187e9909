package com.ixdaro.database.datastore.private_.query.impl;

import com.ixdaro.database.api.query.IPartitionedResultAcceptor;
import com.ixdaro.database.api.query.IQueryResultFormat;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.records.api.ICursor;
import com.ixdaro.tech.records.api.IRecordFormat;
import com.ixdaro.tech.records.internal.cursor.EmptyResultCursor;
import com.ixdaro.tech.records.internal.cursor.MergeCursor;
import com.ixdaro.tech.records.internal.cursor.SizeLimitCursor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Objects;
import java.util.SortedMap;
import java.util.TreeMap;

import lombok.RequiredArgsConstructor;

/** Manages the creation of a final result consolidated from all partitions' results. */
@RequiredArgsConstructor
public final class DefaultPartitionedResultAcceptor implements IPartitionedResultAcceptor {

  /** Exceptions which have been caught and stored from workers. */
  private final Collection<Throwable> swallowedExceptions =
      Collections.synchronizedList(new ArrayList<>());

  /**
   * The individual results from different partitions. The order of the cursors is governed by the
   * ID of the partition, in order to respect the order of the base store.
   */
  private final SortedMap<Integer, ICursor> partitionResultCursors = new TreeMap<>();

  /**
   * The consolidated result of a query through all the partitions. One and only one result must be
   * available at the end of the query.
   */
  private ICursor finalResult;
  
  /**
   * Lombok builds the constructor from this field and the next two, in declaration order, so
   * reordering them changes the constructor's parameter order.
   */
  private final IQueryResultFormat resultFormat;

  private final int resultSizeLimit;

  private final boolean dictionarize;

  @Override
  public void onResult(final int partitionId, final ICursor partitionResult) {
    Objects.requireNonNull(
        partitionResult,
        () ->
            "The result of a query over a partition cannot be null. An "
                + EmptyResultCursor.class.getSimpleName()
                + " should be used instead.");
    // Empty cursors are dropped, so complete() builds one empty cursor with the right format when
    // every partition is empty.
    if (partitionResult instanceof EmptyResultCursor) {
      // Ignore empty results
      return;
    }
    // Workers report concurrently and TreeMap is not thread-safe. A second result for the same
    // partition id replaces the first.
    synchronized (partitionResultCursors) {
      partitionResultCursors.put(partitionId, partitionResult);
    }
  }

  @Override
  public void complete() {
    // Expects every onResult call to have returned before this runs, since the map is read here
    // without the lock.
    if (partitionResultCursors.isEmpty()) {
      // No results
      final IRecordFormat format =
          dictionarize
              ? resultFormat.getDictionarizedRecordFormat()
              : resultFormat.getPlainRecordFormat();
      // The format follows the dictionarize flag, so an empty result has the same format as a
      // merged one would.
      finalResult = new EmptyResultCursor(format);
    } else {

      // The final result is the merge of all the partial results by their partition id.
      final ICursor mergeCursor =
          new MergeCursor(partitionResultCursors.values().toArray(new ICursor[] {}));

      if (resultSizeLimit != 0) {
        finalResult = new SizeLimitCursor(mergeCursor, resultSizeLimit);
      } else {
        // For simplicity, a limit of 0 means that there are no limits.
        finalResult = mergeCursor;
      }
    }
  }

  /**
   * Gets the result which has been computed by the query.
   *
   * <p>If exceptions occurred during the execution, they will be reported through a single
   * consolidated one.
   *
   * @return The final result.
   * @throws IxdaRoRuntimeException If any exception was thrown during the execution.
   */
  public ICursor getFinalResult() {
    // Worker failures take precedence over any computed result. Each stored exception is attached
    // as suppressed to one thrown exception.
    if (!swallowedExceptions.isEmpty()) {
      final RuntimeException exception =
          new IxdaRoRuntimeException("Multiple Exceptions thrown during the execution of a query.");
      swallowedExceptions.forEach(exception::addSuppressed);
      throw exception;
    }
    return finalResult;
  }

  @Override
  public void completeExceptionally(final Throwable ex) {
    // Adds the exception to the list of errors
    swallowedExceptions.add(ex);
  }
}
