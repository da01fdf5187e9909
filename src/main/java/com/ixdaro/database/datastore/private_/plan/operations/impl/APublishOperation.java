package com.ixdaro.database.datastore.private_.plan.operations.impl;

import com.ixdaro.database.datastore.internal.selection.IContinuousCompositeSelection;
import com.ixdaro.database.datastore.private_.IMultiVersionStore;
import com.ixdaro.tech.records.api.IRecordFormat;

/**
 * Base (abstract) implementation of {@link ATransactionOperation} for operation dealing with publishing incoming modifications to a
 * continuous selection.
 */
public abstract class APublishOperation extends ATransactionOperation {

	/**
	 * The block size.
	 */
	public static final int BLOCK_SIZE = 1024;

	/**
	 * The target view.
	 */
	protected final IContinuousCompositeSelection view;
	/**
	 * The target selection
	 */
	protected final int selectionId;

	/**
	 * Format in which record are identified in the {@linkplain #view}.
	 */
	protected final IRecordFormat format;

	/**
	 * Primary constructor.
	 *
	 * @param name The name of the operation.
	 * @param baseStore The base store.
	 * @param view The target view.
	 * @param selectionId The id of the selection to alter.
	 * @param format The format of records used for ids.
	 */
	protected APublishOperation(
			final String name,
			final IMultiVersionStore baseStore,
			final IContinuousCompositeSelection view,
			final int selectionId,
			final IRecordFormat format) {
		// Only stores the arguments. The name and store are held by ATransactionOperation, while
		// subclasses use view, selectionId and format when they run.
		super(name, baseStore);
		this.view = view;
		this.selectionId = selectionId;
		this.format = format;
	}
}
