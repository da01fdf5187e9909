/*
 * Turns get-by-key queries into runners bound to one datastore version. An ad hoc query is first
 * compiled against that version's schema query metadata, and a prepared query is cast to its
 * compiled form. Both are wrapped in an adapter whose key methods return lambdas that run the
 * compiled lookup only when invoked.
 */
package com.ixdaro.database.datastore.private_.query.impl;

import com.ixdaro.database.api.query.GetByKeyQuery;
import com.ixdaro.database.api.query.IGetByKeyQueryBuilder;
import com.ixdaro.database.api.query.IPreparedGetByKeyQuery;
import com.ixdaro.database.datastore.internal.IDatastoreVersion;
import com.ixdaro.database.datastore.private_.query.ICompiledGetByKey;

import java.util.List;

import lombok.AllArgsConstructor;

/**
 * Contains methods to create {@link IGetByKeyQueryBuilder} runners from {@link GetByKeyQuery} or
 * {@link IPreparedGetByKeyQuery}.
 */
public class DatastoreGetByKeyQueryHelper {

	protected final IDatastoreVersion datastoreVersion;

	public DatastoreGetByKeyQueryHelper(final IDatastoreVersion datastoreVersion) {
		this.datastoreVersion = datastoreVersion;
	}

	protected IGetByKeyQueryBuilder.INeedDictionarizedValues continueWithQuery(
			final GetByKeyQuery query) {
		final ICompiledGetByKey compiledQuery =
				CompiledGetByKey.compileGetByKeyQuery(
						this.datastoreVersion.getSchema().getQueryMetadata(), query);
		return toRunner(this.datastoreVersion, compiledQuery);
	}

	protected static IGetByKeyQueryBuilder.INeedDictionarizedValues toRunner(
			final IDatastoreVersion datastoreVersion, final IPreparedGetByKeyQuery query) {
		// Throws ClassCastException for a prepared query that is not an ICompiledGetByKey.
		return PreparedGetByKeyQueryRunnerAdapter.build(datastoreVersion, (ICompiledGetByKey) query);
	}

	@AllArgsConstructor
	static class PreparedGetByKeyQueryRunnerAdapter
			implements IGetByKeyQueryBuilder.INeedDictionarizedValues {
		/** Datastore version to operate on. */
		private final IDatastoreVersion datastoreVersion;
		/** Query to run. */
		private final ICompiledGetByKey query;

		public static PreparedGetByKeyQueryRunnerAdapter build(
				final IDatastoreVersion datastoreVersion, final ICompiledGetByKey query) {
			return new PreparedGetByKeyQueryRunnerAdapter(datastoreVersion, query);
		}

		@Override
		public IGetByKeyQueryBuilder.IGetByKeyQueryRunner withKey(final List<Object> key) {
			// List keys are copied into an array and go through the varargs overload.
			return withKey(key.toArray());
		}

		@Override
		public IGetByKeyQueryBuilder.IGetByKeyQueryRunner withKey(final Object... key) {
			// Nothing runs yet: the returned runner performs the lookup each time it is called,
			// using the same key array it captured.
			return () -> this.query.runInVersion(this.datastoreVersion, key);
		}

		@Override
		public IGetByKeyQueryBuilder.IGetByKeyQueryRunner withDictionarizedKey(final int[] key) {
			// Same deferral for a key already given as dictionary codes instead of raw values.
			return () -> this.query.runInVersionWithDictionarizedKey(this.datastoreVersion, key);
		}
	}
}
