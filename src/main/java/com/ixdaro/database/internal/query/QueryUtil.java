package com.ixdaro.database.internal.query;

import com.ixdaro.database.api.DatabaseLoggerConstants;
import com.ixdaro.database.api.IDatabaseSettings;
import com.ixdaro.database.api.query.DistinctQuery;
import com.ixdaro.database.api.query.GetByKeyQuery;
import com.ixdaro.database.api.query.QueryTags;
import com.ixdaro.database.api.schema.DatabaseId;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.records.internal.IKeyRecordFormat;

import gnu.trove.list.TIntList;

import jakarta.annotation.Nullable;

import io.opentelemetry.api.trace.SpanBuilder;
import java.util.Map;
import java.util.logging.Level;

/**
 * Internal mainly static utilities to query processing.
 *
 */
public class QueryUtil {

	private QueryUtil() {
		// prevent instantiation
	}

	/**
	 * Returns {@code true} if the given query tags are associated with a feeding query.
	 *
	 * @param queryTags tags to analyze
	 */
	@SuppressWarnings("javadoc")
	public static boolean isFeedingQuery(@Nullable final Map<String, String> queryTags) {
		if (queryTags == null) {
			return false;
		}
		// A null map or a missing category tag counts as not feeding.
		final String category = queryTags.get("query.category");
		return category != null && QueryTags.FEEDING_CATEGORIES.contains(category);
	}

	/**
	 * Returns {@code true} if the given query tags are specifically associated with
	 * an aggregate provider feeding query.
	 *
	 * @param queryTags tags to analyze
	 */
	@SuppressWarnings("javadoc")
	public static boolean isAggregateProviderFeedingQuery(@Nullable final Map<String, String> queryTags) {
		if (queryTags == null) {
			return false;
		}
		final String category = queryTags.get("query.category");
		// Only an exact match counts; calling equals on the literal also covers a null category.
		return "feeding.aggregate_provider".equals(category);
	}

	/**
	 * Ensures that the size of a key is the same as the expected one.
	 *
	 * @param actualSize   The size of the key provided by the user.
	 * @param expectedSize The expected size.
	 */
	public static void ensureKeySize(final int actualSize, final int expectedSize) {
		if (actualSize != expectedSize) {
			throw new IllegalArgumentException(
					"The size of key provided to the query does not match the number of key fields in the queried table. "
							+ "Expected "
							+ expectedSize
							+ ", was "
							+ actualSize
							+ ".");
		}
	}

	/**
	 * Ensures that at most 1 result has been found for a get-by-key query.
	 *
	 * @param hasNext Whether another result was found.
	 */
	public static void ensureGetByKeyQueryHasNoMoreResult(final boolean hasNext) {
		if (hasNext) {
			// The query has more than 1 result
			throw new IxdaRoRuntimeException("Get-by-key query has more than 1 result.");
		}
	}

	/**
	 * For keys, check length and type (in assert)
	 */
	public static void ensureKeyFormat(final Object[] key, final TIntList keyIdx, final IKeyRecordFormat keyRecordFormat) {
		// The size check always runs. The per-field type check sits inside an assert, so it runs
		// only with assertions enabled.
		ensureKeySize(key.length, keyIdx.size());
		assert ensureKeyType(key, keyIdx, keyRecordFormat);
	}

	/**
	 * For keys, check only the type against the scope
	 *
	 * @return true if the type is OK
	 */
	private static boolean ensureKeyType(
			final Object[] key,
			final TIntList keyIdx,
			final IKeyRecordFormat keyRecordFormat) {
		for (int i = 0; i < keyIdx.size(); ++i) {
			// key[i] is checked against the format field at position keyIdx.get(i), not at
			// position i.
			final Object fieldValue = key[i];
			final int fieldPos = keyIdx.get(i);
			final int expectedType = keyRecordFormat.getType(fieldPos);

			Types.validateValueType(
					"Failed to compute query: field " + keyRecordFormat.getFieldName(fieldPos),
					"key[" + i + "]",
					fieldValue,
					expectedType);
		}
		// Always true. The return value exists only so the call can sit in an assert; mismatches
		// are left to validateValueType.
		return true;
	}

	/**
	 * Logs or throws an exception according to the target database behavior.
	 *
	 * @param databaseId       The database id.
	 * @param query            The executed query.
	 * @param behavior         The behavior on get-by-key query for the queried database.
	 */
	public static void behaviorOnGetByKeyQuery(final DatabaseId databaseId,
											   final GetByKeyQuery query,
											   final IDatabaseSettings.GetByKeyBehavior behavior) {

		// ALLOW returns before the message is built, so permitted queries pay no string cost.
		if (behavior == IDatabaseSettings.GetByKeyBehavior.ALLOW) {
			return;
		}

		final String queryPerformedMessage = "A Get-by-key query is being performed on an external database.\n" +
				"\tQuery: " + query + "\n" + "\tDatabase: " + databaseId + ".";

		// WARN logs and lets the query run, DENY throws, and any other value also throws.
		switch (behavior) {
		case WARN -> DatabaseLoggerConstants.QUERY_EXECUTION_LOGGER.log(Level.WARNING, queryPerformedMessage);
		case DENY -> throw new IxdaRoRuntimeException(
				queryPerformedMessage + "\n"
						+ "\tGet-by-key queries are not allowed through DirectQuery. See "
						+ IDatabaseSettings.class.getSimpleName()
						+ "#"
						+ IDatabaseSettings.GetByKeyBehavior.class.getSimpleName()
						+ " for more details.");
		default -> throw new IxdaRoRuntimeException("Illegal enum variant " + behavior + ".");
		}
	}

	/** Adds the table of the query to the span of its run. */
	public static void contributeQueryTags(final AggregateQuery query, final SpanBuilder spanBuilder) {
		spanBuilder.setAttribute("query.table", query.getBaseTable());
	}

	/** Adds the table of the query to the span of its run. */
	public static void contributeQueryTags(final DistinctQuery query, final SpanBuilder spanBuilder) {
		spanBuilder.setAttribute("query.table", query.getBaseTable());
	}

	/** Adds the table of the query to the span of its run. */
	public static void contributeQueryTags(final GetByKeyQuery query, final SpanBuilder spanBuilder) {
		spanBuilder.setAttribute("query.table", query.getBaseTable());
	}

	/** Adds the table of the query to the span of its run. */
	public static void contributeQueryTags(final InternalListQuery query, final SpanBuilder spanBuilder) {
		spanBuilder.setAttribute("query.table", query.getBaseTable());
	}
}
