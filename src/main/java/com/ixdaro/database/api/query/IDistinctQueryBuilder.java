package com.ixdaro.database.api.query;

import com.ixdaro.database.api.ICondition;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.tech.concurrency.api.ICompletionSync;
import com.ixdaro.tech.records.api.ICursor;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.TimeoutException;

/**
 * Builder of {@link DistinctQuery distinct queries}: table, then condition, then fields, then
 * options.
 */
public interface IDistinctQueryBuilder {

	/**
	 * Chooses the table to query.
	 *
	 * @param tableName the table
	 * @return the next stage
	 */
	IBuilderForCondition<IDistinctQueryCompiler> forTable(String tableName);

	/**
	 * The stage choosing the condition.
	 *
	 * @param <T> the stage that follows the fields
	 */
	interface IBuilderForCondition<T> {

		/**
		 * @param condition the condition the rows must match
		 * @return the next stage
		 */
		IBuilderForFields<T> withCondition(ICondition condition);

		/** @return the next stage, keeping every row */
		IBuilderForFields<T> withoutCondition();
	}

	/**
	 * The stage choosing the fields.
	 *
	 * @param <T> the stage that follows
	 */
	interface IBuilderForFields<T> {

		/**
		 * @param fields the fields whose distinct combinations are returned
		 * @return the next stage
		 */
		T withAliasedFields(List<AliasedField> fields);

		/**
		 * @param fields the fields; each gets a positional alias
		 * @return the next stage
		 */
		T withFieldsWithoutAlias(List<FieldPath> fields);
	}

	/**
	 * The last stage: options, then the query or its prepared form.
	 */
	interface IDistinctQueryCompiler {

		/**
		 * @param limit the maximum number of rows
		 * @return this stage
		 */
		IDistinctQueryCompiler withResultsLimit(int limit);

		/**
		 * @param tags the tags of the query
		 * @return this stage
		 */
		IDistinctQueryCompiler withQueryTags(Map<String, String> tags);

		/** @return the query */
		DistinctQuery toQuery();

		/** @return the prepared query */
		IPreparedDistinctQuery compile();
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

	/**
	 * Runs a distinct query.
	 */
	interface IDistinctQueryRunner {

		/**
		 * @param duration the time the query may take
		 * @return the runner with a timeout
		 */
		IDistinctQueryRunnerWithTimeout withTimeout(Duration duration);

		/**
		 * @param acceptor receives the rows
		 * @return the asynchronous runner
		 */
		IDistinctQueryBuilderWithAcceptor withAcceptor(IAsyncResultAcceptor<ICursor> acceptor);

		/** @return the rows; the query may use other threads */
		ICursor run();

		/** @return the rows, computed on the calling thread */
		ICursor runCurrentThread();
	}

	/**
	 * Runs a distinct query with a timeout.
	 */
	interface IDistinctQueryRunnerWithTimeout {

		/**
		 * @param acceptor receives the rows
		 * @return the asynchronous runner
		 */
		IDistinctQueryBuilderWithAcceptor withAcceptor(IAsyncResultAcceptor<ICursor> acceptor);

		/**
		 * @return the rows
		 * @throws TimeoutException when the query takes longer than its timeout
		 */
		ICursor run() throws TimeoutException;
	}

	/**
	 * Runs a distinct query, handing its rows to an acceptor.
	 */
	interface IDistinctQueryBuilderWithAcceptor {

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
