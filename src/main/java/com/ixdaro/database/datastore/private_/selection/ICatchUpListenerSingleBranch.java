package com.ixdaro.database.datastore.private_.selection;

import com.ixdaro.tech.concurrency.internal.cancellable.impl.CancellableCountedCompleter;
import com.ixdaro.tech.mvcc.api.IEpoch;

/**
 * Special listener responsible for running fast-forward queries on partial branch data catch up.
 *
 */
public interface ICatchUpListenerSingleBranch extends IDelegateCompositeSelectionListener {

  /**
   * Creates a listener that will be responsible for notifying the main listener when the query
   * scheduling for the fast-forward query is done.
   *
   * @param epochBoundary Last epoch included in the fast-forward query.
   * @return The fast-forward query listener.
   */
  IAsyncCompositeSelectionListener getFastForwardQueryListener(IEpoch epochBoundary);

  /**
   * Defines the fast-forward process.
   *
   * @param process Fast-forward query scheduler.
   */
  void setFastForwardProcess(CancellableCountedCompleter<?> process);

  /**
   * Defines that there is no fast-forward query to run.
   *
   * @param lastIncludedEpoch Epoch included in the partial branch data catch-up.
   */
  void setNoFastForwardProcess(IEpoch lastIncludedEpoch);

  /**
   * Stops the catch-up by removing {@code this} from the listeners of {@link #getDelegate()} and
   * forwarding all transient records to the listeners that follows {@code this}.
   */
  void stop();
}
