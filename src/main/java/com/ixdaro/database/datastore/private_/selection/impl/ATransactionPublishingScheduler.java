/*
 * Publishes a transaction's content to selection listeners in two phases: a subclass-supplied plan
 * splits partition ids into groups, and each group is published by its own task.
 * TransactionPublisher forks one PartitionsFetchingTask per group so groups run in parallel, while
 * inside a group the PublishCompleter instances are linked into a chain and run one after another
 * in plan order. Each completer runs on its partition's transaction pool and starts the next one
 * only on regular completion. Pending counts tie every level to its parent, so the publisher
 * completes only after all groups have finished.
 */
package com.ixdaro.database.datastore.private_.selection.impl;

import com.ixdaro.database.datastore.internal.selection.ICompositeSelection;
import com.ixdaro.database.datastore.internal.selection.ITransactionPublishingScheduler;
import com.ixdaro.database.datastore.private_.plan.IPartitionTransactionContent;
import com.ixdaro.database.datastore.private_.plan.ITransactionContent;
import com.ixdaro.database.datastore.private_.selection.IAsyncCompositeSelectionListener;
import com.ixdaro.tech.concurrency.internal.ConcurrencyUtils;
import com.ixdaro.tech.concurrency.internal.cancellable.impl.CancellableCountedCompleter;

import gnu.trove.list.TIntList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinTask;

/**
 * Abstract {@link ITransactionPublishingScheduler} implementation using a two-phase publication
 * scheduling.
 */
public abstract class ATransactionPublishingScheduler implements ITransactionPublishingScheduler {


	/**
	 * Holds no per-selection state, so the same scheduler instance serves new schema selections as
	 * well.
	 */
	@Override
	public ITransactionPublishingScheduler spawnForNewSchemaSelection(final ICompositeSelection newSelections) {
		return this;
	}

	@Override
	public CountedCompleter<Void> createTransactionPublisher(
			final CountedCompleter<?> parent,
			final ITransactionContent content,
			final Collection<? extends IAsyncCompositeSelectionListener> listeners) {
		// The plan is computed here, when the publisher is created, not when it runs; e.g. a plan
		// of two lists, [0, 2] and [1], yields two tasks, one publishing partition 0 then
		// partition 2, the other publishing partition 1.
		Collection<TIntList> plan = scheduleFetching(content);
		return new TransactionPublisher(parent, plan, content, listeners);
	}

	/**
	 * Performs the first phase of the publication: schedules parallel fetching for the content.
	 *
	 * @param content the {@link ITransactionContent} to consider
	 * @return the fetching plan for its partitions: each element is a list of partition ids
	 * 		processed by one task.
	 */
	protected abstract Collection<TIntList> scheduleFetching(final ITransactionContent content);

	/**
	 * {@link CountedCompleter} that triggers the parallel fetching of a {@link ITransactionContent}
	 * then performs a serial publication to the listeners.
	 */
	protected static class TransactionPublisher extends CancellableCountedCompleter<Void> {
		private static final long serialVersionUID = 60104L;

		protected final Collection<TIntList> fetchingPlan;
		protected final ITransactionContent content;
		protected final Collection<? extends IAsyncCompositeSelectionListener> listeners;

		public TransactionPublisher(
				final CountedCompleter<?> parent,
				final Collection<TIntList> fetchingPlan,
				final ITransactionContent content,
				final Collection<? extends IAsyncCompositeSelectionListener> listeners) {
			super(parent);
			this.fetchingPlan = fetchingPlan;
			this.content = content;
			this.listeners = listeners;
		}

		@Override
		protected void computeSafely() throws Throwable {
			List<PartitionsFetchingTask> tasks = new ArrayList<>(fetchingPlan.size());
			for (TIntList partitionFetchingPlan : this.fetchingPlan) {
				tasks.add(new PartitionsFetchingTask(this, this.listeners, partitionFetchingPlan, this.content));
			}
			// The count is raised by the number of tasks before any is forked, so a task that
			// finishes early cannot complete this publisher while the others are still running.
			addToPendingCount(this.fetchingPlan.size());
			ConcurrencyUtils.smartForkAll(tasks);
		}
	}

	/**
	 * Task that processes a portion of a {@link ITransactionContent} according to one element of
	 * the plan returned by {@link ATransactionPublishingScheduler#scheduleFetching}.
	 * <p>
	 * Publishes the partitions of its portion one after the other.
	 *
	 * @see PublishCompleter
	 */
	protected static class PartitionsFetchingTask extends CancellableCountedCompleter<Void> {
		private static final long serialVersionUID = 60104L;

		protected final Collection<? extends IAsyncCompositeSelectionListener> listeners;
		protected final TIntList partitionFetchingPlan;
		protected final ITransactionContent content;

		public PartitionsFetchingTask(
				final CountedCompleter<?> parent,
				final Collection<? extends IAsyncCompositeSelectionListener> listeners,
				final TIntList partitionFetchingPlan,
				final ITransactionContent content) {
			super(parent);
			this.listeners = listeners;
			this.partitionFetchingPlan = partitionFetchingPlan;
			this.content = content;
		}

		@Override
		protected void computeSafely() throws Throwable {
			// An empty group has nothing to publish and returns at once.
			if (this.partitionFetchingPlan.isEmpty()) {
				return;
			}

			List<IPartitionTransactionContent> partitions = new ArrayList<>();
			for (int i = 0, end = this.partitionFetchingPlan.size(); i < end; i++) {
				final int partitionId = this.partitionFetchingPlan.get(i);
				final IPartitionTransactionContent partitionContent = this.content.getPartitionContent(partitionId);
				// Partition ids without content in this transaction are skipped, so the chain
				// holds only partitions with data; if none remain, nothing is published.
				if (partitionContent != null) {
					partitions.add(partitionContent);
				}
			}
			if (partitions.isEmpty()) {
				return;
			}

			final IPartitionTransactionContent initialPartitionContent = partitions.get(0);
			// Every completer in the chain takes this task as parent, so this task completes only
			// after the last of them.
			final PublishCompleter rootCompleter =
					new PublishCompleter(this, initialPartitionContent, this.listeners);

			// Chain the completers so that each one starts when the previous one completes
			PublishCompleter previousCompleter = rootCompleter;
			final int partitionsCount = partitions.size();
			for (int i = 1; i < partitionsCount; i++) {
				final IPartitionTransactionContent partitionContent = partitions.get(i);
				final PublishCompleter newCompleter =
						new PublishCompleter(this, partitionContent, this.listeners);
				previousCompleter.setNext(newCompleter);
				previousCompleter = newCompleter;
			}
			// Only the head is started here; each later link is started from its predecessor's
			// regular completion.
			rootCompleter.perform();
		}

	}

	/**
	 * {@link CountedCompleter} which publishes a {@link IPartitionTransactionContent} to its
	 * listeners.
	 */
	protected static class PublishCompleter extends CancellableCountedCompleter<Void> {
		private static final long serialVersionUID = 60104L;

		/**
		 * Resolved once at construction from the partition content, so perform can compare it with
		 * the pool of the running thread.
		 */
		protected final ForkJoinPool partitionPool;
		protected final IPartitionTransactionContent partitionContent;
		protected final Collection<? extends IAsyncCompositeSelectionListener> listeners;
		protected PublishCompleter next;

		public PublishCompleter(
				final CountedCompleter<?> parent,
				final IPartitionTransactionContent partitionContent,
				final Collection<? extends IAsyncCompositeSelectionListener> listeners) {
			super(parent);
			this.partitionContent = partitionContent;
			this.partitionPool = partitionContent.getPartitionPool().getTransactionPool();
			this.listeners = listeners;
		}

		@Override
		protected void computeSafely() throws Throwable {
			// Passing this completer as parent lets the publication work hang under it, so it
			// completes, and starts the next link, only once the partition has been published.
			this.partitionContent.publishToListeners(this.listeners, this);
		}

		public void setNext(final PublishCompleter next) {
			this.next = next;
		}

		public void perform() {
			// Raises the parent task's pending count by one for this link before running it,
			// matching the completion this link will later report.
			this.getCompleter().addToPendingCount(1);
			final ForkJoinPool currentPool = ForkJoinTask.getPool();
			// Runs inline when already on a worker of the partition's transaction pool, avoiding a
			// resubmission; otherwise, including when the caller is not a fork-join worker and
			// getPool returns null, it is submitted to that pool.
			if (currentPool == this.partitionPool) {
				this.compute();
			} else {
				this.partitionPool.submit(this);
			}
		}

		@Override
		protected void onRegularCompletion(final CountedCompleter<?> caller) throws Throwable {
			super.onRegularCompletion(caller);
			// Called only on regular completion, so a failing link does not start the rest of the
			// chain.
			if (this.next != null) {
				this.next.perform();
			}
		}
	}
}
