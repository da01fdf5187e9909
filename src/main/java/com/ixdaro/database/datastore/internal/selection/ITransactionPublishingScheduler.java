package com.ixdaro.database.datastore.internal.selection;

import com.ixdaro.database.datastore.private_.plan.ITransactionContent;
import com.ixdaro.database.datastore.private_.selection.IAsyncCompositeSelectionListener;

import java.util.Collection;
import java.util.concurrent.CountedCompleter;

/**
 * Interface of a processing used to generate tasks to publish a transaction to listeners.
 */
public interface ITransactionPublishingScheduler {

	/**
	 * Creates a new {@link ITransactionPublishingScheduler} for a new {@link ICompositeSelection} that needs to be
	 * handled.
	 *
	 * @param relatedSelection
	 *             The {@link ICompositeSelection} to create a scheduler for.
	 * @return
	 *             An {@link ITransactionPublishingScheduler} for that {@code relatedSelection}.
	 */
	ITransactionPublishingScheduler spawnForNewSchemaSelection(final ICompositeSelection relatedSelection);

	/**
	 * Creates the task that will be in charge of publishing the given content to the listeners.
	 *
	 * @param parentTask
	 *            The task to which the created task should be a subtask.
	 * @param transactionContent
	 *            The content of the transaction to publish.
	 * @param listeners
	 *            The listeners to notify.
	 * @return A task ready to be forked that will publish the content of the transaction to the listeners.
	 */
	CountedCompleter<Void> createTransactionPublisher(
			final CountedCompleter<?> parentTask,
			final ITransactionContent transactionContent,
			final Collection<? extends IAsyncCompositeSelectionListener> listeners);
}
