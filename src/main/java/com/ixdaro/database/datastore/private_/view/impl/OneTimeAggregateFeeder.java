/*
 * Publishes the current content of a set of aggregate views to one listener as a series of
 * transactions, one per branch head, then finishes. Heads are sorted by epoch id, and a chain of
 * PublishViewTask instances walks them in that order: the first task goes from the initial epoch
 * to the oldest head, and each later task goes from the previous head's epoch to the next head.
 * Each task runs every view's aggregate query on its target version and reports start, commit or
 * rollback to the listener. The shared root completer ties the chain, failure handling and the
 * returned registration together.
 */
package com.ixdaro.database.datastore.private_.view.impl;

import com.ixdaro.database.internal.schema.IInternalDatabase;
import com.ixdaro.database.internal.schema.IInternalDatabaseVersion;
import com.ixdaro.database.internal.schema.IStreamListenerRegistration;
import com.ixdaro.database.internal.transaction.TransactionInformation;
import com.ixdaro.database.internal.view.IAsyncCompositeViewListener;
import com.ixdaro.database.internal.view.ListenerForwardingAggregateResultAcceptor;
import com.ixdaro.database.internal.view.StreamingViewId;
import com.ixdaro.tech.concurrency.internal.cancellable.impl.CancellableCountedCompleter;
import com.ixdaro.tech.concurrency.internal.cancellable.impl.CancellableCountedCompleterWithChildren;
import com.ixdaro.tech.concurrency.internal.impl.CompletableExecutionStage;
import com.ixdaro.tech.concurrency.internal.impl.CompleterChain;
import com.ixdaro.tech.concurrency.internal.impl.ICompleterChain;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.api.IVersion;
import com.ixdaro.tech.mvcc.internal.impl.Epoch;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Process that publishes the current content of aggregate views.
 */
@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public class OneTimeAggregateFeeder {


	private final IInternalDatabase database;
	/**
	 * Each entry pairs a view with the stream id its results are tagged with; every task publishes
	 * every entry.
	 */
	private final Map<DatastoreAggStreamedView, StreamingViewId> views;
	private final IAsyncCompositeViewListener listener;
	/**
	 * When null, heads of all branches are published; otherwise only the head of this branch.
	 */
	private final String branch;

	/**
	 * Root of the whole process: tasks cancel it on failure, the registration cancels it on
	 * unregister, and its completion drives the attachment stage.
	 */
	private final CompletableExecutionStage<Void> completer = CompletableExecutionStage.justComplete();

	/**
	 * Start a process to publish the current state of the views.
	 *
	 * @return a remover for the listener
	 */
	public static IStreamListenerRegistration publishCurrentState(
			final IInternalDatabase database,
			final Map<DatastoreAggStreamedView, StreamingViewId> views,
			final IAsyncCompositeViewListener listener,
			final String branch
	) {
		return new OneTimeAggregateFeeder(database, views, listener, branch).build();
	}

	private IStreamListenerRegistration build() {

		// At least one matching head is needed, since get(0) below throws on an empty list.
		final List<IInternalDatabaseVersion> branchHeads = getHeadsByAscendingEpoch();

		final var processChain =
				CompleterChain.from(completer)
						.execute(parentCompleter -> {
							// The first transaction starts from the initial epoch, so the oldest
							// head is published as a full step from nothing.
							return Collections.singletonList(
									new PublishViewTask(parentCompleter, Epoch.INITIAL_EPOCH, branchHeads.get(0))
							);
						})
						.andThen()
						.runWhile(new ICompleterChain.ICompleterActionLoop() {

							// Index of the head used as the target of the last task; it only moves
							// forward. For heads with epoch ids 3, 7 and 9, iterations yield (3 to
							// 7) and (7 to 9), then an empty list.
							private int branchHeadIdx;

							{
								this.branchHeadIdx = 0;
							}

							@Override
							public Collection<CountedCompleter<?>> runIteration(
									final CancellableCountedCompleterWithChildren<?> completer) {
								if (this.branchHeadIdx < branchHeads.size() - 1) {
									final IInternalDatabaseVersion fromVersion = branchHeads.get(this.branchHeadIdx);
									final IInternalDatabaseVersion toVersion = branchHeads.get(++this.branchHeadIdx);
									final CountedCompleter<?> nextTask = new PublishViewTask(
											completer,
											fromVersion.getEpoch(),
											toVersion
									);
									return Collections.singletonList(nextTask);
								}
								return Collections.emptyList();
							}
						})
						.buildChain();

		// This extra pending count keeps the root from completing while the chain is being started
		// by compute(); tryComplete below releases it.
		this.completer.addToPendingCount(1);
		processChain.compute();

		this.completer.tryComplete();

		// Any failure of the root completer reaches callers of this stage wrapped in an
		// IxdaRoRuntimeException.
		final CompletionStage<Void> attachmentProcess = this.completeAttachment();
		return new OneTimeRegistration(this.completer, attachmentProcess);
	}

	private CompletionStage<Void> completeAttachment() {
		return this.completer.toCompletableStage()
				.handle((nothing, error) -> {
					if (error != null) {
						throw new IxdaRoRuntimeException("Transaction error", error);
					}
					return null;
				});
	}

	/**
	 * Returns a list of the branch heads in ascending epoch id order.
	 *
	 * @return a list of versions of the branch heads
	 */
	private List<IInternalDatabaseVersion> getHeadsByAscendingEpoch() {
		// Sorting by epoch id makes each step's source epoch older than its target.
		return this.database.getVersionAccessor().snapshotHeads().entrySet().stream()
				.filter(e -> this.branch == null || this.branch.equals(e.getKey()))
				.map(Map.Entry::getValue)
				.sorted(Comparator.comparingLong(IVersion::getEpochId))
				.collect(Collectors.toList());
	}


	private final class PublishViewTask extends CancellableCountedCompleter<Void> {

		@Getter
		private final transient IEpoch fromVersion;
		@Getter
		private final transient IInternalDatabaseVersion toVersion;


		public PublishViewTask(
				final CountedCompleter<?> completer,
				final IEpoch fromVersion,
				final IInternalDatabaseVersion toVersion
		) {
			super(completer);
			this.fromVersion = fromVersion;
			this.toVersion = toVersion;
			final TransactionInformation transactionInfo = new TransactionInformation(
					this.toVersion.getEpoch().getBranch(),
					false
			);
			// The listener is told the transaction started when the task is constructed, which is
			// before computeSafely runs.
			OneTimeAggregateFeeder.this.listener.transactionStarted(this.fromVersion, transactionInfo);
		}

		@Override protected void computeSafely() {
			this.publishContentForViews(this);
		}

		/**
		 * The committed epoch is always the target version's epoch, matching the one whose content
		 * was queried.
		 */
		@Override protected void onRegularCompletion(final CountedCompleter<?> caller) throws Throwable {
			super.onRegularCompletion(caller);
			OneTimeAggregateFeeder.this.listener.transactionCommitted(this.toVersion.getEpoch());
		}

		@Override public boolean onExceptionalCompletion(final Throwable ex, final CountedCompleter<?> caller) {
			// A null result from the listener means the failure is absorbed, so the transaction is
			// reported as committed instead of rolled back.
			final Exception rethrownError = OneTimeAggregateFeeder.this.listener.onSelfFailure(ex);
			if (rethrownError == null) {
				OneTimeAggregateFeeder.this.listener.transactionCommitted(this.toVersion.getEpoch());
			} else {
				OneTimeAggregateFeeder.this.listener.transactionRolledBack();
			}
			// Cancelling the root with the listener's error stops the rest of the chain and makes
			// the attachment stage fail.
			OneTimeAggregateFeeder.this.completer.cancel(rethrownError);
			return super.onExceptionalCompletion(ex, caller);
		}

		private void publishContentForViews(final PublishViewTask task) {
			OneTimeAggregateFeeder.this.views.forEach((k, v) -> this.publishView(task, k, v));
		}

		private void publishView(final PublishViewTask task,
								 final DatastoreAggStreamedView view,
								 final StreamingViewId streamId) {
			// The query runs against the target version only; the task is passed as parent so the
			// task finishes only after the asynchronous queries do.
			task.getToVersion().getQueryRunner()
					.aggregateQuery(view.getUnderlyingQuery())
					.withoutParameters()
					.withAcceptor(new ListenerForwardingAggregateResultAcceptor(
							streamId,
							OneTimeAggregateFeeder.this.listener,
							task
					))
					.runAsync(task);
		}

	}

	private static final class OneTimeRegistration implements IStreamListenerRegistration {

		private final CancellableCountedCompleter<?> parentCompleter;

		@Getter private final CompletionStage<Void> attachmentProcess;
		private final AtomicBoolean closed;

		public OneTimeRegistration(
				final CancellableCountedCompleter<?> parentCompleter,
				final CompletionStage<Void> attachmentProcess
		) {
			this.parentCompleter = parentCompleter;
			this.attachmentProcess = attachmentProcess;
			this.closed = new AtomicBoolean(false);
		}

		@Override public void unregister() {
			// The compare-and-set makes only the first call cancel the root; later calls do
			// nothing.
			if (this.closed.compareAndSet(false, true)) {
				this.parentCompleter.cancel(true);
			}
		}

	}

}
