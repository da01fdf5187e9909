package com.ixdaro.database.datastore.private_.plan.operations.impl;

import com.ixdaro.database.datastore.internal.selection.IContinuousCompositeSelection;
import com.ixdaro.database.datastore.private_.IDatastoreSchemaVersion;
import com.ixdaro.database.datastore.private_.IMultiVersionStore;
import com.ixdaro.database.datastore.private_.plan.impl.IncrementalTransactionContent;
import com.ixdaro.tech.concurrency.internal.timing.impl.StopWatch;
import com.ixdaro.tech.records.api.IRecordFormat;

import java.util.concurrent.CountedCompleter;

/**
 * A {@link ITransactionOperation} that publishes an {@link IncrementalTransactionContent}
 * to an {@link IContinuousCompositeSelection}.
 */
public class PublishIncrementalOperation extends APublishOperation {

	/** The name of this operation. */
	public static final String TIMER_PERFORM = "incr-publish";

	static {
		// Runs once at class initialization. It registers this timer name under the
		// "schema-commit" parent in the shared StopWatch.
		StopWatch.get().setChild(TIMER_PERFORM, "schema-commit");
	}

	/**
	 * Constructor.
	 *
	 * @param store       the Store to use
	 * @param view        the Selection to publish to
	 * @param selectionId the ID of the Selection to publish to
	 * @param format      the format of the Records to publish
	 */
	public PublishIncrementalOperation(
			final IMultiVersionStore store,
			final IContinuousCompositeSelection view,
			final int selectionId,
			final IRecordFormat format
	) {
		super(TIMER_PERFORM, store, view, selectionId, format);
	}

	@Override
	protected void doPerformAsync(final CountedCompleter<?> sync, final IDatastoreSchemaVersion previousVersion) {
		// A new content is built on each call. It uses the selection currently registered for
		// selectionId and the previous schema version received by this call.
		final IncrementalTransactionContent tContent = new IncrementalTransactionContent(this.store,
				this.format,
				this.selectionId,
				this.view.getSelection(this.selectionId),
				previousVersion);
		// sync is passed on so that the publishing work of the view can be attached to the
		// caller's completer.
		this.view.publishTransactionContent(tContent, sync);
	}

}
