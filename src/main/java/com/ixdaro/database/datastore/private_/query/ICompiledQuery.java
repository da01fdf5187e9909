package com.ixdaro.database.datastore.private_.query;

import com.ixdaro.database.api.query.IPartitionedResultAcceptor;
import com.ixdaro.database.api.query.IPreparedDistinctQuery;
import com.ixdaro.database.datastore.private_.IDatastoreView;
import com.ixdaro.database.datastore.private_.query.plan.IMatchingRowsHolder;
import com.ixdaro.database.internal.IInternalPreparedListQuery;
import com.ixdaro.tech.concurrency.api.ICompletionSync;
import com.ixdaro.tech.partitioning.internal.select.IPartitionSelector;
import com.ixdaro.tech.records.api.ICursor;

import java.util.Map;
import java.util.concurrent.CountedCompleter;

/**
 * A query that was parsed and for which some or all the intermediate results were already
 * calculated. Meaning that the runtime is only in charge of executing the required calls on states
 * and run values in the preparation plan.
 * <p>
 * The query can be {@link #runOnPartition(IDatastoreView, int, Map, boolean) run on a specific partition}
 * or {@link #run(IDatastoreView, IPartitionedResultAcceptor, Map, boolean) on several} or
 * {@link #submit(IDatastoreView, IPartitionedResultAcceptor, Map, boolean) submitted to a thread pool} with
 * a unique {@link #WITHOUT_PARAMETER absence of parameters} or some
 * {@link Map provided parameters}.
 */
public interface ICompiledQuery extends IInternalPreparedListQuery, IPreparedDistinctQuery {

	/** Canonical empty parameter map. */
	Map<String, Object> WITHOUT_PARAMETER = Map.of();

	/**
	 * @return the query this compiled query was created from
	 */
	IRecordQuery getOriginatingQuery();

	/**
	 * Execute a prepared list query on a single partition, without parameters.
	 *
	 * @param view the view represents a consistent instantiation of underlying {@link IStore}
	 * @param partitionId the id of the partition on which the execution must be performed
	 * @param dictionarizeValues whether field values in the returned cursor should
	 *            be left dictionarized, when applicable (<code>true</code>), or undergo
	 *            de-dictionarization (<code>false</code>)
	 * @return the cursor on the results
	 */
	default ICursor runOnPartition(final IDatastoreView view, final int partitionId,
			boolean dictionarizeValues) {
		// Passes the shared constant built by Map.of(), which is immutable, so implementations may
		// only read the parameter map. The call continues into the overload that creates a result
		// holder.
		return runOnPartition(view, partitionId, WITHOUT_PARAMETER, dictionarizeValues);
	}

	/**
	 * Execute a prepared list query on a single partition, with a new result holder.
	 *
	 * @param view the view represents a consistent instantiation of underlying {@link IStore}
	 * @param partitionId the id of the partition on which the execution must be performed
	 * @param parameterMap the mapping of parameters to their value
	 * @param dictionarizeValues whether field values in the returned cursor should
	 *            be left dictionarized, when applicable (<code>true</code>), or undergo
	 *            de-dictionarization (<code>false</code>)
	 * @return the cursor on the results
	 */
	default ICursor runOnPartition(final IDatastoreView view, final int partitionId,
			final Map<String, Object> parameterMap, boolean dictionarizeValues) {
		// Each call gets a new holder from createResultHolder(), so runs made through this
		// overload never share temporary results. To reuse or inspect a holder, call the
		// five-argument overload directly.
		return runOnPartition(view, partitionId, parameterMap, createResultHolder(),
				dictionarizeValues);
	}

	/**
	 * Execute a prepared list query on a single partition.
	 *
	 * @param view the view represents a consistent instantiation of underlying {@link IStore}
	 * @param partitionId the id of the partition on which the execution must be performed
	 * @param parameterMap the mapping of parameters to their value
	 * @param resultHolder the temporary storage for results
	 * @param dictionarizeValues whether field values in the returned cursor should
	 *            be left dictionarized, when applicable (<code>true</code>), or undergo
	 *            de-dictionarization (<code>false</code>)
	 * @return the cursor on the results
	 */
	ICursor runOnPartition(IDatastoreView view, int partitionId,
			Map<String, Object> parameterMap, IMatchingRowsHolder resultHolder,
			boolean dictionarizeValues);

	/**
	 * Execute a prepared list query on every relevant partition and let the results be handled by
	 * the provided acceptor.
	 *
	 * @param view the view represents a consistent instantiation of underlying {@link IStore}
	 * @param resultHandler the {@link IPartitionedResultAcceptor output} that handles the results
	 * @param parameterMap the mapping of parameters to their value
	 * @param dictionarizeValues whether field values given to the acceptor should be
	 *            left dictionarized, when applicable (<code>true</code>), or undergo
	 *            de-dictionarization (<code>false</code>)
	 */
	void run(IDatastoreView view, IPartitionedResultAcceptor resultHandler,
			Map<String, Object> parameterMap, boolean dictionarizeValues);

	/**
	 * Submit a prepared list query on every relevant partition and let the results be handled by
	 * the provided acceptor.
	 *
	 * @param view the view represents a consistent instantiation of underlying {@link IStore}
	 * @param resultHandler the {@link IPartitionedResultAcceptor output} that handles the results
	 * @param parameterMap the mapping of parameters to their value
	 * @param dictionarizeValues whether field values given to the acceptor should be
	 *            left dictionarized, when applicable (<code>true</code>), or undergo
	 *            de-dictionarization (<code>false</code>)
	 * @return the completion sync that will notify the caller upon finish
	 */
	ICompletionSync submit(IDatastoreView view, IPartitionedResultAcceptor resultHandler,
			Map<String, Object> parameterMap, boolean dictionarizeValues);

	/**
	 * Does the same thing as
	 * {@link #submit(IDatastoreView, IPartitionedResultAcceptor, Map, boolean)} but uses a
	 * {@link CountedCompleter}.
	 *
	 * @param completer the completer to be executed afterwards
	 * @param view the view represents a consistent instantiation of underlying {@link IStore}
	 * @param resultHandler the {@link IPartitionedResultAcceptor output} that handles the results
	 * @param parameterMap the mapping of parameters to their value
	 * @param dictionarizeValues whether field values given to the acceptor should be
	 *            left dictionarized, when applicable (<code>true</code>), or undergo
	 *            de-dictionarization (<code>false</code>)
	 */
	void submit(CountedCompleter<?> completer, IDatastoreView view,
			IPartitionedResultAcceptor resultHandler, Map<String, Object> parameterMap,
			boolean dictionarizeValues);

	/**
	 * @return the partitions relevant in the execution of the preparable query
	 */
	IPartitionSelector getPartitionSelector();

	/**
	 * Create a new temporary storage for the results.
	 *
	 * @return a new {@link IMatchingRowsHolder} instance
	 */
	IMatchingRowsHolder createResultHolder();

}
