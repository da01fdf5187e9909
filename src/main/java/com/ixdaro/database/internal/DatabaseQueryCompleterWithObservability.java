package com.ixdaro.database.internal;

import com.ixdaro.tech.concurrency.api.ICompletionSync;
import com.ixdaro.tech.concurrency.internal.impl.CompletionSync;

import java.util.concurrent.CountedCompleter;

/**
 * A subclass of {@link CompletionSync} that sends query metric.
 *
 * @see ObservabilityUtil#sendQueryMetrics(long, boolean, String, String)
 */
public class DatabaseQueryCompleterWithObservability extends CompletionSync implements ICompletionSync {

  /** The start time, as obtained with {@link System#nanoTime()} */
  private final long startTime;

  /** The tag identifying the table targeted by a query. */
  private final String tableName;

  /** The subtype of the query. */
  private final String querySubtype;

  /**
   * Constructor.
   *
   * @param parent the parent completer
   * @param tableName the name of the table targeted by the query
   * @param querySubtype the subtype of the query
   */
  public DatabaseQueryCompleterWithObservability(
      CountedCompleter<?> parent, String tableName, String querySubtype) {
    super(parent);
    // Captured at construction, so the reported time spans from when this completer is created
    // until it completes, not just the execution. The value only makes sense as a difference with
    // a later System.nanoTime().
    startTime = System.nanoTime();
    this.tableName = tableName;
    this.querySubtype = querySubtype;
  }

  /** {@inheritDoc} */
  @Override
  protected void onRegularCompletion(CountedCompleter<?> caller) throws Throwable {
    super.onRegularCompletion(caller);
    // Sent only after the parent completion logic returns; if that throws, no success metric is
    // recorded.
    ObservabilityUtil.sendQueryMetrics(startTime, true, querySubtype, tableName);
  }

  /** {@inheritDoc} */
  @Override
  protected void onCancelledComputation(Throwable t) {
    super.onCancelledComputation(t);
    // Cancellation and failure both land here and are reported with success set to false.
    ObservabilityUtil.sendQueryMetrics(startTime, false, querySubtype, tableName);
  }
}
