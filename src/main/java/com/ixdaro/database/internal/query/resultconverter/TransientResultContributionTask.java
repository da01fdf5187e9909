package com.ixdaro.database.internal.query.resultconverter;

import com.ixdaro.database.internal.query.AggregateQueryResultStats;
import com.ixdaro.database.internal.query.IPartitionedAggregateResultAcceptor;
import com.ixdaro.database.internal.query.resolution.IResolvedAggregatedElement;
import com.ixdaro.database.internal.query.resolution.IResolvedSelectionField;
import com.ixdaro.tech.concurrency.internal.cancellable.impl.CancellableCountedCompleter;

import java.util.concurrent.CountedCompleter;

import lombok.Getter;

/**
 * Contributor for a {@link TransientResult}.
 *
 * <p>Once the task completes, every partition result of its {@link TransientResult} is handed to
 * the {@link IPartitionedAggregateResultAcceptor}, and the time spent doing so is recorded in the
 * {@link AggregateQueryResultStats}.
 *
 * @param <S> the selection field type
 * @param <A> the aggregated element type
 */
public class TransientResultContributionTask<
        S extends IResolvedSelectionField, A extends IResolvedAggregatedElement>
    extends CancellableCountedCompleter<Void> {

  @Getter
  private final TransientResult<S, A> transientResult;
  private final IPartitionedAggregateResultAcceptor acceptor;
  private final AggregateQueryResultStats stats;

  @SuppressWarnings("squid:S2095")
  public TransientResultContributionTask(
      final CountedCompleter<?> completer,
      final TransientResult.TransientResultFactory<S, A> transientResultFactory,
      final IPartitionedAggregateResultAcceptor acceptor,
      final AggregateQueryResultStats stats) {
    super(completer);
    // Each task owns a TransientResult of its own. Contributors fill it through the getter.
    transientResult = transientResultFactory.createTransientResult();
    this.acceptor = acceptor;
    this.stats = stats;
  }

  /**
   * The task computes nothing itself. Data is pushed into transientResult from outside, and the
   * real work happens in onRegularCompletion.
   */
  @Override
  protected void computeSafely() throws Throwable {
    // There is no task to process, results are pushed in the task.
  }

  @Override
  protected void onRegularCompletion(final CountedCompleter<?> caller) throws Throwable {
    final var startTime = System.nanoTime();
    // Runs only on regular completion, after the contributions have been pushed. Partitions reach
    // the acceptor in HashMap order, which is unspecified.
    transientResult.getResultsByPartition().forEach(acceptor::onResult);
    // The timing covers only the hand-off to the acceptor, recorded as merging CPU time.
    stats.addAggregateMergingCpuTime(System.nanoTime() - startTime);
    // The parent completer is notified only after the acceptor has received every partition.
    super.onRegularCompletion(caller);
  }
}
