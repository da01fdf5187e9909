package com.ixdaro.database.internal.query;

import com.ixdaro.database.api.ICondition;
import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.tech.aggregation.internal.element.IAggregatedElement;
import com.ixdaro.tech.aggregation.internal.tracker.IRetrievalResultTracker;
import com.ixdaro.tech.concurrency.api.ICompletionSync;
import com.ixdaro.tech.partitioning.internal.INumaNodeSelector;
import com.ixdaro.tech.partitioning.internal.IPartitioning;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;

/**
 * Builder of {@link AggregateQuery aggregate queries}: table, condition, aggregations, group-by
 * fields, then options.
 */
public interface IAggregateQueryBuilder {

	/**
	 * @param tableName the table to aggregate
	 * @return the next stage
	 */
	IAggregateQueryBuilderWithTable forTable(String tableName);

	/** The stage choosing the condition. */
	interface IAggregateQueryBuilderWithTable {

		/**
		 * @param condition the condition the rows must match
		 * @return the next stage
		 */
		IAggregateQueryBuilderWithCondition withCondition(ICondition condition);

		/** @return the next stage, keeping every row */
		IAggregateQueryBuilderWithCondition withoutCondition();
	}

	/** The stage choosing the aggregations. */
	interface IAggregateQueryBuilderWithCondition {

		/**
		 * @param aggregations the aggregations to compute
		 * @return the next stage
		 */
		IAggregateQueryBuilderWithElement aggregate(List<? extends IAggregatedElement> aggregations);
	}

	/** The stage choosing the group-by fields. */
	interface IAggregateQueryBuilderWithElement {

		/**
		 * @param fields the fields to group by
		 * @return the next stage
		 */
		IAggregateQueryCompiler groupBy(List<AliasedField> fields);
	}

	/** The stage choosing the NUMA node selector. */
	interface INeedNumaNodeSelector {

		/**
		 * @param selector the NUMA node selector
		 * @return the last stage
		 */
		IAggregateQueryCompiler withCustomNumaNodeSelector(INumaNodeSelector selector);
	}

	/** The last stage: options, then the query or its prepared form. */
	interface IAggregateQueryCompiler extends INeedNumaNodeSelector {

		/**
		 * @param chunkSize the chunk size of the result
		 * @return this stage
		 */
		IAggregateQueryCompiler withChunkSize(int chunkSize);

		/**
		 * @param partitioning the partitioning of the query
		 * @return the stage choosing the NUMA node selector
		 */
		INeedNumaNodeSelector withCustomPartitioning(IPartitioning partitioning);

		/**
		 * @param tags the tags of the query
		 * @return this stage
		 */
		IAggregateQueryCompiler withQueryTags(Map<String, String> tags);

		/** @return the query */
		AggregateQuery toQuery();

		/** @return the prepared query */
		IPreparedAggregateQuery compile();
	}

	/**
	 * Runs a prepared query once given the values of its parameters.
	 *
	 * @param <T> the runner returned
	 */
	interface INeedValues<T> {

		/** @return the runner, for a query with no parameter */
		T withoutParameters();

		/**
		 * @param parameters the values of the parameters, by name
		 * @return the runner
		 */
		T withParameters(Map<String, Object> parameters);
	}

	/** Runs an aggregate query. */
	interface IAggregateQueryRunner {

		/**
		 * @param resultAcceptor receives the results, partition by partition
		 * @return the asynchronous runner
		 */
		IAggregateQueryRunnerWithAcceptor withAcceptor(IPartitionedAggregateResultAcceptor resultAcceptor);

		/**
		 * @param tags the tags of the query
		 * @return this runner
		 */
		IAggregateQueryRunner withQueryTags(Map<String, String> tags);

		/**
		 * @param duration the time the query may take
		 * @return the runner with a timeout
		 */
		IAggregateQueryRunnerWithTimeout withTimeout(Duration duration);

		/**
		 * @param sizeTracker gives the tracker bounding the size of the result
		 * @return this runner
		 */
		IAggregateQueryRunner withSizeTracker(Supplier<IRetrievalResultTracker> sizeTracker);

		/** @return the merged result */
		IAggregateQueryResult run();
	}

	/** Runs an aggregate query with a timeout. */
	interface IAggregateQueryRunnerWithTimeout {

		/**
		 * @param resultAcceptor receives the results, partition by partition
		 * @return the asynchronous runner
		 */
		IAggregateQueryRunnerWithAcceptor withAcceptor(IPartitionedAggregateResultAcceptor resultAcceptor);

		/**
		 * @return the merged result
		 * @throws TimeoutException when the query takes longer than its timeout
		 */
		IAggregateQueryResult run() throws TimeoutException;
	}

	/** Runs an aggregate query, handing its results to an acceptor. */
	interface IAggregateQueryRunnerWithAcceptor {

		/** @return a handle to wait for the completion */
		ICompletionSync run();

		/**
		 * Runs the query as a child of the given task.
		 *
		 * @param parent the task to notify on completion
		 */
		void runAsync(CountedCompleter<?> parent);
	}
}
