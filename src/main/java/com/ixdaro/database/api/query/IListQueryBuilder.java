package com.ixdaro.database.api.query;

import com.ixdaro.database.api.ICondition;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.tech.concurrency.api.ICompletionSync;
import com.ixdaro.tech.records.api.ICursor;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.TimeoutException;

/**
 * Builder of {@link ListQuery list queries}: table, then condition, then fields, then options.
 */
public interface IListQueryBuilder {

	/**
	 * Chooses the table to query.
	 *
	 * @param tableName the table
	 * @return the next stage
	 */
	IBuilderForCondition<? extends IListQueryCompiler> forTable(String tableName);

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
		 * @param fields the fields to select, with their aliases
		 * @return the next stage
		 */
		T withAliasedFields(List<AliasedField> fields);

		/**
		 * @param fields the fields to select, with their aliases
		 * @return the next stage
		 */
		default T withAliasedFields(final AliasedField... fields) {
			return withAliasedFields(Arrays.asList(fields));
		}

		/** @return the next stage, selecting every field of the table */
		T selectingAllTableFields();

		/**
		 * @param fields the fields to select; each gets a positional alias
		 * @return the next stage
		 */
		T withFieldsWithoutAlias(List<FieldPath> fields);

		/**
		 * @param fieldNames fields of the queried table, each aliased by its own name
		 * @return the next stage
		 */
		default T withTableFields(final String... fieldNames) {
			return withAliasedFields(Arrays.stream(fieldNames).map(AliasedField::fromFieldName).toList());
		}
	}

	/**
	 * The last stage: options, then the query or its prepared form.
	 */
	interface IListQueryCompiler {

		/**
		 * @param limit the maximum number of rows
		 * @return this stage
		 */
		IListQueryCompiler withResultsLimit(int limit);

		/**
		 * @param tags the tags of the query
		 * @return this stage
		 */
		IListQueryCompiler withQueryTags(Map<String, String> tags);

		/** @return the query */
		ListQuery toQuery();

		/** @return the prepared query */
		IPreparedListQuery compile();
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
	 * Runs a list query.
	 */
	interface IListQueryRunner extends ListQueryOptionsBuilders.IBuilderWithDictionarizedValues<IListQueryRunner> {

		/**
		 * @param acceptor receives the rows, partition by partition
		 * @return the asynchronous runner
		 */
		IListQueryBuilderWithAcceptor withAcceptor(IPartitionedResultAcceptor acceptor);

		/**
		 * @param duration the time the query may take
		 * @return the runner with a timeout
		 */
		IListQueryRunnerWithTimeout withTimeout(Duration duration);

		/** @return the rows; the query may use other threads */
		ICursor run();

		/** @return the rows, computed on the calling thread */
		ICursor runCurrentThread();
	}

	/**
	 * Runs a list query with a timeout.
	 */
	interface IListQueryRunnerWithTimeout
			extends ListQueryOptionsBuilders.IBuilderWithDictionarizedValues<IListQueryRunnerWithTimeout> {

		/**
		 * @param acceptor receives the rows, partition by partition
		 * @return the asynchronous runner
		 */
		IListQueryBuilderWithAcceptor withAcceptor(IPartitionedResultAcceptor acceptor);

		/**
		 * @return the rows
		 * @throws TimeoutException when the query takes longer than its timeout
		 */
		ICursor run() throws TimeoutException;
	}

	/**
	 * Runs a list query, handing its rows to an acceptor.
	 */
	interface IListQueryBuilderWithAcceptor
			extends ListQueryOptionsBuilders.IBuilderWithDictionarizedValues<IListQueryBuilderWithAcceptor> {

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
