package com.ixdaro.database.datastore.private_.query;

import com.ixdaro.database.api.ICondition;
import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.query.IPartitionedResultAcceptor;
import com.ixdaro.database.api.query.ListQueryOptionsBuilders;
import com.ixdaro.database.datastore.private_.query.plan.IQueryPlanner;
import com.ixdaro.database.internal.schema.DeprecatedDatabaseApi;
import com.ixdaro.tech.concurrency.api.ICompletionSync;
import com.ixdaro.tech.records.api.ICursor;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A specifier of a store to build queries on that are sent with the store transaction.
 *
 */
@SuppressWarnings("deprecation")
public interface IQueryRunner {

	/**
	 * Set a query planner to be used in the forked transaction wrapper and child contexts. This is
	 * used to switch the way queries are compiled.
	 *
	 * @param queryPlanner the custom query planner to apply in forks
	 * @return a mutated object with which the query runner can fork other contextual query runners
	 */
	IQueryRunner withQueryPlanner(final IQueryPlanner queryPlanner);

	/**
	 * Find the store associated with the provider name associated with this transaction.
	 *
	 * @param storeName the name of the store the returned runner will build queries
	 * @return an object to build queries on this store
	 */
	IHasStore forStore(final String storeName);

	/**
	 * Create a transaction wrapper for an already compiled query.
	 *
	 * @param query the compiled query
	 *
	 * @return an object to set the parameters of the compiled query
	 */
	IHasCompiledQuery<IHasRunnableQuery> forQuery(final ICompiledQuery query);

	/**
	 * Create a transaction wrapper shared with the inner query transaction, on which one can create
	 * new queries to run.
	 *
	 * @param query the query to prepare
	 * @return a new transaction wrapper
	 */
	IHasRunnableQuery forQuery(final IRecordQuery query);

	/**
	 * Methods about properties of the query about stores and fields to include.
	 */
	interface IHasStore {

		/**
		 * Include a filtering condition in the query.
		 *
		 * @param condition the condition to filter the rows included
		 * @return an object to build queries based on this store and a condition
		 */
		IHasCondition withCondition(final ICondition condition);

		/**
		 * Select all the rows in the store.
		 *
		 * @return an object to build queries based on this store
		 */
		IHasCondition withoutCondition();

	}

	/**
	 * Methods about properties of the query on fields to include and limit of recovered records.
	 */
	interface IHasCondition {

		/**
		 * Make the query explicitly select all the fields of the underlying store.
		 *
		 * @return the transaction wrapper enabling the compilation of queries
		 * @see #selecting(String...)
		 */
		IHasRunnableQuery selectingAllStoreFields();

		/**
		 * Make the query explicitly select all the fields of all reachable stores.
		 *
		 * @return the transaction wrapper enabling the compilation of queries
		 * @see #selecting(String...)
		 */
		IHasRunnableQuery selectingAllReachableFields();

		/**
		 * Set the fields explicitly selected by the query by specifying the name of each field with
		 * the default result name (equals to path of the field from the underlying store).
		 *
		 * @param selectedFields the list of fields (and nested stores) to return value on
		 * @return an object to build queries based on the store and the fields
		 * @see #withAliasedFields(AliasedField...)
		 */
		default IHasRunnableQuery selecting(final List<String> selectedFields) {
			// Plain field names are converted to aliased fields, so every selecting variant ends
			// in withAliasedFields(List). That is the only selection method implementations must
			// provide.
			return withAliasedFields(DeprecatedDatabaseApi.convert(selectedFields));
		}

		/**
		 * Set the fields explicitly selected by the query by specifying the name of each field with
		 * the default result name (equals to path of the field from the underlying store).
		 *
		 * @param selectedFields the fields (and nested stores) to return value on
		 * @return an object to build queries based on the store and the fields
		 * @see #withAliasedFields(AliasedField...)
		 */
		default IHasRunnableQuery selecting(final String... selectedFields) {
			// Arrays.asList wraps the varargs array without copying it and throws a
			// NullPointerException for a null array. Calling with no arguments gives an empty
			// list, which is passed on as is.
			return selecting(Arrays.asList(selectedFields));
		}

		/**
		 * Set the fields explicitly selected by the query by specifying the name of each field in
		 * the result object and the path it relates to.
		 *
		 * @param fieldsWithAliases the fields (and nested stores) to return value on
		 * @return an object to build queries based on the store and the fields
		 */
		IHasRunnableQuery withAliasedFields(final List<AliasedField> fieldsWithAliases);

		/**
		 * Set the fields explicitly selected by the query by specifying the name of each field in
		 * the result object and the path it relates to.
		 *
		 * @param fieldsWithAliases the fields (and nested stores) to return value on
		 * @return an object to build queries based on the store and the fields
		 */
		default IHasRunnableQuery withAliasedFields(final AliasedField... fieldsWithAliases) {
			// Same wrapping as selecting(String...): the list is fixed-size and backed by the
			// caller's array, so implementations must not add or remove elements.
			return withAliasedFields(Arrays.asList(fieldsWithAliases));
		}

		/**
		 * Set the maximum number of results included in the output.
		 *
		 * @param limit the maximum number of results
		 * @return a new query runner with the limit
		 */
		IHasCondition withResultsLimit(int limit);

		/**
		 * Set the {@link IOuterReferencePolicy outer reference policy} used to parse query paths.
		 *
		 * @param autoDetectSimple whether the query should compute an inner path when only one
		 *            single inner path can be found between two stores
		 * @param forcedOuterReferences set of paths to force as outer references
		 * @return a new object to build queries with this outer reference policy
		 */
		IHasCondition withOuterReferencePolicy(
				final boolean autoDetectSimple,
				final Collection<String> forcedOuterReferences);

		/**
		 * Set the {@link IOuterReferencePolicy outer reference policy} to be used when handling
		 * queries.
		 *
		 * @param outerReferencePolicy the policy description
		 * @return a new object to build queries with this outer reference policy
		 */
		IHasCondition withOuterReferencePolicy(final IOuterReferencePolicy outerReferencePolicy);

	}

	/**
	 * Methods about the ways of executing the query and associated results outputs. Besides, it
	 * specify various settings for the execution of the query (timeout and execution thread).
	 */
	interface IHasRunnableQuery extends ICursorRunner {

		/**
		 * Set a timeout condition on the query runner.
		 *
		 * @param value the maximum time forward the query should be finished in
		 * @param unit the time unit of the argument
		 * @return a new timeout cursor runner with the timeout condition registered
		 */
		ITimeoutCursorRunner withTimeout(final long value, final TimeUnit unit);

		/**
		 * Set the acceptor that will manipulate the results of the query.
		 *
		 * @param acceptor the acceptor for the query results
		 * @return a new query runner with only execution option left
		 */
		@Override
		IHasAcceptor withAcceptor(final IPartitionedResultAcceptor acceptor);

		/**
		 * Set the query to be run on the current thread.
		 *
		 * @return a new query runner with execution option left
		 */
		ICursorRunner onCurrentThread();

		/**
		 * Set the query to be returned with dictionarized values.
		 *
		 * @return a new query runner with dictionarized values
		 */
		@Override
		IHasRunnableQuery withDictionarizedValues();

	}

	/**
	 * Methods to set the way the query results are handled and run.
	 */
	interface IHasAcceptor extends ICompletionRunner {

		/**
		 * Set the query to be run on the current thread.
		 *
		 * @return a query runner without result handling options
		 */
		IVoidRunner onCurrentThread();

	}

	/**
	 * Allow to run the query synchronously with a timeout condition registered.
	 */
	interface ITimeoutCursorRunner
			extends ListQueryOptionsBuilders.IBuilderWithDictionarizedValues<ITimeoutCursorRunner> {

		/**
		 * Set the acceptor of the query results.
		 *
		 * @param acceptor the acceptor for the query results
		 * @return a new query runner with only execution option left
		 */
		ICompletionRunner withAcceptor(final IPartitionedResultAcceptor acceptor);

		/**
		 * Run the query synchronously and return its result in a new cursor.
		 *
		 * @return a new cursor with the results
		 *
		 * @throws TimeoutException if the query did not finish within the timeout
		 */
		ICursor run() throws TimeoutException;

	}

	/**
	 * Allow to run the query synchronously and returns it with a {@link ICursor}.
	 */
	interface ICursorRunner extends ITimeoutCursorRunner {
		/**
		 * Redeclared without throws TimeoutException, so a runner with no timeout set can be run
		 * without handling that checked exception. Runners reached through withTimeout still
		 * declare it.
		 */
		@Override
		ICursor run();
	}

	/**
	 * Allow to run the query asynchronously and to visit results with an acceptor.
	 */
	interface ICompletionRunner {

		/**
		 * Asynchronously run the query and let it complete when needed.
		 *
		 * @return a new completion sync that let the running process join when totally finished
		 */
		ICompletionSync run();

		/**
		 * Asynchronously run the query and use the provided {@link CountedCompleter counted
		 * completer} to delegate the handling of the events.
		 *
		 * @param onFinished the completer that should be executed after the query is done being
		 *            executed
		 */
		void runAsync(final CountedCompleter<?> onFinished);

	}

	/**
	 * Allow to run the query synchronously and not return its results.
	 */
	interface IVoidRunner {

		/**
		 * Run the query synchronously with the passed acceptor without returning a value.
		 */
		void run();

	}

	/**
	 * Methods to set the parameters of a compiled query.
	 */
	interface IHasCompiledQuery<T> {

		/**
		 * Generate a transaction wrapper from the internal compiled query without parameters.
		 *
		 * @return the transaction wrapper
		 */
		T withoutParameters();

		/**
		 * Set the expected parameter values for the execution of the prepared query.
		 *
		 * @param parameters the parameters of the query
		 * @return the transaction on which the query can be run
		 */
		T withParameters(final Map<String, Object> parameters);

	}

}
