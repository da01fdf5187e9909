package com.ixdaro.database.datastore.private_.query.impl;

import com.ixdaro.database.datastore.api.description.IDatastoreSchemaDescription;
import com.ixdaro.database.datastore.internal.IDatastoreSchemaQueryMetadata;
import com.ixdaro.database.datastore.internal.IStoreMetadata;
import com.ixdaro.database.datastore.private_.impl.SchemaHelper;
import com.ixdaro.database.datastore.private_.impl.StoreUtils;
import com.ixdaro.database.internal.query.AAggregateQueryBuilder;
import com.ixdaro.database.internal.query.AggregateQuery;
import com.ixdaro.database.internal.query.IPreparedAggregateQuery;
import com.ixdaro.database.internal.query.QueryResultFormat;
import com.ixdaro.tech.records.api.IRecordFormat;

/** Compiler for {@link AggregateQuery} to produce {@link IPreparedAggregateQuery}. */
public class DatastoreAggregateQueryCompiler extends AAggregateQueryBuilder {

	/** Metadata of the datastore on which the queries will be executed. */
	private final IDatastoreSchemaQueryMetadata datastoreMetadata;

	/**
	 * Constructor.
	 *
	 * @param datastoreSchema Description schema of the datastore
	 * @param datastoreMetadata Query metadata specific to the datastore
	 */
	public DatastoreAggregateQueryCompiler(
			IDatastoreSchemaDescription datastoreSchema,
			IDatastoreSchemaQueryMetadata datastoreMetadata) {
		super(datastoreSchema);
		this.datastoreMetadata = datastoreMetadata;
	}

	/**
	 * The query is rewritten so that its partitioning is expressed in terms of its group-by
	 * fields. It is returned with the result format and the mapping produced by that translation.
	 */
	@Override
	protected IPreparedAggregateQuery compileQuery(final AggregateQuery query) {
		// get format matching the global format of the query (equivalent to the final store layout)
		final String baseTableName = query.getBaseTable();
		// The plain format holds the group-by fields as described by the base table's metadata.
		final IRecordFormat recordFormat = SchemaHelper.getFormat(
				query.getGroupByFields(),
				this.datastoreMetadata.getMetadata().getStoreMetadata(query.getBaseTable()));

		final QueryResultFormat queryRecordFormat = QueryResultFormat.fromPlainFormat(
				recordFormat,
				StoreUtils
						.collectDictionaries(baseTableName, query.getGroupByFields(), this.datastoreMetadata));

		final IStoreMetadata baseTableMetadata = this.datastoreMetadata.getMetadata().getStoreMetadata(baseTableName);
		// The mapping from this translation is passed to the prepared query along with the
		// rewritten query.
		final StoreUtils.TranslationResult translationResult = StoreUtils
				.translatePartitioning(
						baseTableMetadata,
						query.getGroupByFields());

		// create a new query with the final partitioning and the original numa node selector of the base table
		// note: as we partition the base table of the query, we want to use the numa node selector of that table
		final AggregateQuery newQuery =
				query.toBuilder()
						.partitioning(translationResult.getPartitioning())
						.numaNodeSelector(baseTableMetadata.getNumaSelector())
						.build();

		return new PreparedAggregateQuery(newQuery, queryRecordFormat, translationResult.getMapping());
	}

}
