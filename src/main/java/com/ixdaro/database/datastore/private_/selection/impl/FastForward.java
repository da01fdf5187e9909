package com.ixdaro.database.datastore.private_.selection.impl;

import com.ixdaro.database.api.ICondition;
import com.ixdaro.database.datastore.internal.IStoreVersion;
import com.ixdaro.database.datastore.internal.selection.ITransactionPublishingScheduler;
import com.ixdaro.database.datastore.private_.IInternalDatastoreSchemaVersion;
import com.ixdaro.database.datastore.private_.plan.ITransactionContent;
import com.ixdaro.database.datastore.private_.plan.impl.FastForwardTransactionContent;
import com.ixdaro.database.datastore.private_.query.ICompiledQuery;
import com.ixdaro.database.datastore.private_.query.impl.QueryManager;
import com.ixdaro.database.datastore.private_.query.impl.RecordQuery;
import com.ixdaro.database.datastore.private_.selection.IAsyncCompositeSelectionListener;
import com.ixdaro.database.datastore.private_.selection.ISelectionMetadata;
import com.ixdaro.database.internal.transaction.TransactionInformation;
import com.ixdaro.tech.chunks.internal.pool.impl.VallarelPools;
import com.ixdaro.tech.concurrency.internal.ConcurrencyUtils;
import com.ixdaro.tech.concurrency.internal.cancellable.impl.CancellableCountedCompleter;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.internal.impl.Epoch;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.ForkJoinTask;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Fast forward a listener to the provided {@link IInternalDatastoreSchemaVersion}.
 * <ul>
 * <li>Start a transaction on the target listener.</li>
 * <li>Publish the content of each selection in the target version.</li>
 * <li>Fire a transactionCommitted on the target listener.</li>
 * </ul>
 */
public class FastForward extends CancellableCountedCompleter<Void> {

	private final Logger logger = Logger.getLogger(FastForward.class.getSimpleName());

	/** The target datastore version. */
	protected final IInternalDatastoreSchemaVersion toVersion;
	/** The destination listener. */
	protected final IAsyncCompositeSelectionListener targetListener;
	/** The {@link ITransactionPublishingScheduler} used to create different publishing plans. */
	protected final ITransactionPublishingScheduler scheduler;
	/** The contents to iterate. */
	protected final List<ITransactionContent> transactionContents;

	/**
	 * Constructor.
	 *
	 * @param conditionsBySelectionId the map of {@link ICondition conditions} registered for each
	 *                                 selection id
	 * @param flatteningInstructionsBySelectionId The instructions used to flatten aggregated source
	 *                                            fields of the custom selection
	 * @param selectionsMetadata the list of {@link ISelectionMetadata selection metadata}. All
	 *                           selections are mandatory
	 * @param toVersion The target ds version
	 * @param targetListener The final listener
	 * @param scheduler The {@link ITransactionPublishingScheduler} used to allow the parallelization of the
	 *                  publication
	 * @param parent The parent completer
	 */
	public FastForward(
			final Map<Integer, ICondition> conditionsBySelectionId,
			final Map<Integer, int[]> flatteningInstructionsBySelectionId,
			final List<ISelectionMetadata> selectionsMetadata,
			final IInternalDatastoreSchemaVersion toVersion,
			final IAsyncCompositeSelectionListener targetListener,
			final ITransactionPublishingScheduler scheduler,
			final CountedCompleter<?> parent) {
		// The list of contents is built eagerly here, not in computeSafely.
		super(parent);
		this.toVersion = toVersion;
		this.targetListener = targetListener;
		this.scheduler = scheduler;
		this.transactionContents =
				new ArrayList<>(flatteningInstructionsBySelectionId.size());

		// Only selections that have an entry in this map get a content to publish. Each key is
		// also used as an index into selectionsMetadata, so every key must be a valid position in
		// that list.
		flatteningInstructionsBySelectionId.forEach((selId, instructions) -> {
			final ISelectionMetadata metaData = selectionsMetadata.get(selId);
			final IStoreVersion storeToScan = this.toVersion.getStore(metaData.getBaseStoreId());
			// This is null when there is no condition for the selection. The content is then built
			// without a query.
			final ICompiledQuery conditionQuery = createConditionQuery(this.toVersion,
					metaData.getBaseStoreId(),
					selId,
					conditionsBySelectionId);
			final ITransactionContent txnContent =
					new FastForwardTransactionContent(this.toVersion,
							selId.intValue(),
							metaData.getRecordFormat(),
							storeToScan,
							conditionQuery,
							instructions);
			this.transactionContents.add(txnContent);
		});
	}

	@Override
	protected void computeSafely() {

		final IEpoch toEpoch = this.toVersion.getEpoch();

		this.logger.log(
				Level.FINE,
				"Starting to fast forward to epoch " + toEpoch.getId() + ". Listener = " + this.targetListener);

		// The start is reported from the initial epoch, while the commit in onRegularCompletion
		// reports the target epoch. This lets the listener receive the whole target state as a
		// single transaction.
		this.targetListener.transactionStarted(Epoch.INITIAL_EPOCH,
				new TransactionInformation(toEpoch.getBranch(), toEpoch.isShadow()));

		final Collection<IAsyncCompositeSelectionListener> listeners =
				Collections.singletonList(this.targetListener);

		// One publisher per transaction content, run as children of this completer
		final List<CountedCompleter<?>> executors =
				new ArrayList<>(this.transactionContents.size());

		for (final ITransactionContent transactionContent : this.transactionContents) {
			executors.add(
					this.scheduler.createTransactionPublisher(this,
							transactionContent,
							listeners));
		}

		// Add the children to the pending count.
		addToPendingCount(executors.size());
		// Inside a fork-join worker the children are forked. Otherwise they are submitted to
		// VallarelPools.commonPool().
		if (ForkJoinTask.inForkJoinPool()) {
			ConcurrencyUtils.smartForkAll(executors);
		} else {
			for (final CountedCompleter<?> planExecutor : executors) {
				VallarelPools.commonPool().submit(planExecutor);
			}
		}
	}

	@Override
	protected void onRegularCompletion(CountedCompleter<?> caller) throws Throwable {
		this.logger.log(Level.FINE,
				"Finish to fast forward to epoch " + this.toVersion.getEpochId() + ". Listener=" + this.targetListener);
		// This runs only once every child publisher has completed normally, so the commit always
		// follows all published records.
		this.targetListener.transactionCommitted(this.toVersion.getEpoch());
		super.onRegularCompletion(caller);
	}

	@Override
	public boolean onExceptionalCompletion(final Throwable ex, final CountedCompleter<?> caller) {
		// A non-null result means the listener treats the failure as critical. The transaction is
		// then rolled back. A null result only logs a warning and does not roll back.
		final Exception le = this.targetListener.onSelfFailure(ex);
		if (le != null) {
			this.targetListener.transactionRolledBack();
			this.logger.log(
					Level.SEVERE,
					"Critical error while fast-forwarding the datastore state to listener " + this.targetListener,
					le);
		} else {
			this.logger.log(
					Level.WARNING,
					"Error while fast-forwarding the datastore state to listener " + this.targetListener,
					ex);
		}
		// Returning false keeps the exception from propagating to this completer's parent.
		return false;
	}

	/**
	 * Returns null when the map is null or holds no condition for the selection id. Otherwise it
	 * compiles a record query on the base store with that condition and no selected fields.
	 */
	protected ICompiledQuery createConditionQuery(
			final IInternalDatastoreSchemaVersion schemaVersion,
			final int baseStoreId,
			final int selectionId,
			final Map<Integer, ICondition> conditions) {
		if (conditions != null) {
			final ICondition cond = conditions.get(selectionId);
			if (cond != null) {
				final RecordQuery q = new RecordQuery(
						schemaVersion.getMetadata().getStoreMetadata(baseStoreId).getName(),
						cond,
						List.of());
				return new QueryManager(schemaVersion).compile(q);
			}
		}
		return null;
	}

}
