package com.ixdaro.database.datastore.internal;

import com.ixdaro.database.api.selection.ISelection;
import com.ixdaro.database.datastore.api.IDatastore;
import com.ixdaro.database.datastore.internal.selection.ICompositeSelection;
import com.ixdaro.database.datastore.internal.selection.IContinuousCompositeSelection;
import com.ixdaro.database.datastore.internal.selection.IContinuousSelection;
import com.ixdaro.database.datastore.internal.selection.ITransactionPublishingScheduler;
import com.ixdaro.database.datastore.internal.structure.IDatastoreSchemaUpdater;
import com.ixdaro.database.datastore.internal.transaction.IDatastoreStructuralSchemaTransactionManager;
import com.ixdaro.database.datastore.internal.transaction.IInternalTransactionManager;
import com.ixdaro.database.internal.query.IInternalQueryManager;
import com.ixdaro.database.internal.refresh.IDataTransactionManager;
import com.ixdaro.database.internal.schema.IAlterableDatabase;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.api.IHeadInfo;
import com.ixdaro.tech.mvcc.api.exceptions.UnknownEpochException;
import com.ixdaro.tech.mvcc.internal.IAdvancedEpochManager;
import com.ixdaro.tech.mvcc.internal.IMultiVersion;

import java.util.Map;

/**
 * Internal methods of a {@link IDatastore}. Methods in this interface are intended for internal use
 * only.
 *
 */
public interface IInternalDatastore extends IDatastore, IAlterableDatabase, IMultiVersion {

	/** @return the schema */
	IMultiVersionDatastoreSchema getSchema();

	/**
	 * Version accessors are narrowed to IDatastoreVersion, so callers get datastore versions
	 * without casting.
	 */
	@Override
	IDatastoreVersion getMostRecentVersion();

	/**
	 * The master head is the head of the branch named IEpoch.MASTER_BRANCH_NAME. Changing
	 * getHead(String) changes this too.
	 */
	@Override
	default IDatastoreVersion getMasterHead() {
		return getHead(IEpoch.MASTER_BRANCH_NAME);
	}

	@Override
	IDatastoreVersion getHead(final String branchName);

	/**
	 * One entry per branch, keyed by branch name.
	 */
	Map<String, ? extends IHeadInfo<? extends IDatastoreVersion>> getHeadInfos();

	@Override
	IDatastoreVersion getVersion(final long epochId) throws UnknownEpochException;

	/** @return metadata for querying the datastore */
	IDatastoreSchemaQueryMetadata getQueryMetadata();

	/**
	 * Registers a continuous selection to enable real-time selection updates.
	 *
	 * @param selection the selection
	 * @return the {@link IContinuousSelection}
	 */
	IContinuousSelection register(ISelection selection);

	/**
	 * Registers a continuous composite selection to enable real-time selection updates with a custom
	 * {@link ITransactionPublishingScheduler}.
	 *
	 * @param selection the selection
	 * @param scheduler the scheduler for the transaction updates
	 * @return the {@link IContinuousCompositeSelection}
	 */
	IContinuousCompositeSelection register(ICompositeSelection selection, ITransactionPublishingScheduler scheduler);

	/**
	 * Managers are narrowed to their internal types so internal callers need no casts.
	 */
	@Override
	IInternalTransactionManager getTransactionManager();

	@Override
	IInternalQueryManager getQueryManager();

	@Override
	IAdvancedEpochManager getEpochManager();

	@Override
	IDatastoreStructuralSchemaTransactionManager<IDatastoreSchemaUpdater> schemaTransactionManager();

	/**
	 * Always throws. Data changes on a datastore go through getTransactionManager(), not this
	 * generic database entry point.
	 */
	@Override
	default IDataTransactionManager<?> getDataTransactionManager() {
		throw new UnsupportedOperationException("Use IDatastore.getTransactionManager() instead.");
	}
}
