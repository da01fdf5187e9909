/*
 * Prepares an aggregate query for the datastore. create first rewrites the query with the base
 * table's partitioning and NUMA selector, then derives the result format, dictionaries and a
 * compiled record query from that rewritten query. Non-native aggregations read their input fields
 * through the record query under prefixed aliases, so one alias map is built first and shared by
 * the measure dictionaries and the selected-field list. Result metadata is not stored but rebuilt
 * by a supplier on each getResultMetadata call, and instances come only from create because the
 * constructor is private.
 */
package com.ixdaro.database.datastore.private_.query.impl;

import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.query.IQueryResultFormat;
import com.ixdaro.database.api.schema.ReachableField;
import com.ixdaro.database.api.schema.StoreField;
import com.ixdaro.database.datastore.internal.IDatastoreSchemaQueryMetadata;
import com.ixdaro.database.datastore.internal.IStoreMetadata;
import com.ixdaro.database.datastore.private_.impl.SchemaHelper;
import com.ixdaro.database.datastore.private_.impl.StoreUtils;
import com.ixdaro.database.datastore.private_.query.IRecordQuery;
import com.ixdaro.database.internal.query.AggregateQuery;
import com.ixdaro.database.internal.query.AggregateQueryResultMetadata;
import com.ixdaro.database.internal.query.CoordinatesFormat;
import com.ixdaro.database.internal.query.IPreparedAggregateQuery;
import com.ixdaro.database.internal.query.QueryResultFormat;
import com.ixdaro.database.internal.query.resolution.IDictionaryResolver;
import com.ixdaro.database.internal.schema.DeprecatedDatabaseApi;
import com.ixdaro.tech.aggregation.internal.store.IAggregateStore;
import com.ixdaro.tech.core.api.util.Pair;
import com.ixdaro.tech.dictionaries.api.IDictionary;
import com.ixdaro.tech.records.api.IRecordFormat;

import gnu.trove.map.TIntIntMap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

@ToString
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class DatastorePreparedAggregateQuery implements IPreparedAggregateQuery {

	/**
	 * Prepended to each non-native aggregation field expression to form the alias it is selected
	 * under; for example "price" becomes "PrefixAliasForAggregatedField_price", and distinct
	 * expressions always give distinct aliases.
	 */
	private static final String PREFIX_ALIAS_FOR_AGG_FIELD = "PrefixAliasForAggregatedField_";

	@Getter
	private final CompiledQuery compiledQuery;

	/** Internal representation of the query to execute. */
	@Getter
	private final AggregateQuery underlyingQuery;

	/** Format of the result. */
	@Getter
	private final IQueryResultFormat queryResultFormat;

	/**
	 * A field -> store mapping indicating from which field each point field of this query will come
	 * from given its location in the underlying table.
	 */
	@Getter
	protected final TIntIntMap fieldMapping;

	/**
	 * Mapping from a measure field expression to the measure
	 * field alias used in the underlying records query.
	 */
	@Getter
	private final Map<String, String> measureFieldExpressionToAliasMap;

	/**
	 * Dictionary of every group-by field, keyed by the field's alias; create fails if any group-by
	 * field has none.
	 */
	@Getter
	private final Map<String, IDictionary<Object>> groupByFieldDictionaries;

	/**
	 * Dictionaries of non-native measure fields, keyed by their prefixed alias; fields whose
	 * dictionary lookup returns null are simply absent.
	 */
	@Getter
	private final Map<String, IDictionary<Object>> measureDictionaries;

	/**
	 * Holds the deferred metadata build rather than its result, so nothing is cached between
	 * calls.
	 */
	private final Supplier<AggregateQueryResultMetadata> resultMetadataBuilder;

	@Override
	public List<String> getParameterNames() {
		return this.compiledQuery.getParameterNames();
	}

	/**
	 * Each call runs the supplier again, which resolves the coordinates from the schema
	 * description anew.
	 */
	public AggregateQueryResultMetadata getResultMetadata() {
		return this.resultMetadataBuilder.get();
	}

	/**
	 * Creates the prepared query from the given query and the schema metadata.
	 *
	 * @param query         The query
	 * @param queryMetadata The query metadata
	 */
	public static DatastorePreparedAggregateQuery create(
			final AggregateQuery query,
			final IDatastoreSchemaQueryMetadata queryMetadata) {
		// The record format covers only the group-by fields, resolved against the base table's
		// store metadata; measure fields play no part in the result format.
		final IRecordFormat recordFormat =
				SchemaHelper.getFormat(
						query.getGroupByFields(),
						queryMetadata.getMetadata().getStoreMetadata(query.getBaseTable())
				);
		final QueryResultFormat queryResultFormat = QueryResultFormat.fromPlainFormat(
				recordFormat,
				StoreUtils.collectDictionaries(
						query.getBaseTable(),
						query.getGroupByFields(),
						queryMetadata
				)
		);
		// Ensure any query passed to AQueryRunner has the partitioning and NUMA selector of the base table.
		final IStoreMetadata baseTableMetadata = queryMetadata.getMetadata().getStoreMetadata(query.getBaseTable());
		// The translation gives both the partitioning written into the rewritten query and the
		// field mapping stored as fieldMapping, so the two always come from the same call.
		final StoreUtils.TranslationResult translationResult =
				StoreUtils.translatePartitioning(baseTableMetadata, query.getGroupByFields());
		// Every later step uses newQuery rather than query, so the compiled record query,
		// dictionaries and metadata all see the same partitioning and NUMA selector.
		final AggregateQuery newQuery =
				query.toBuilder().partitioning(translationResult.getPartitioning()).numaNodeSelector(baseTableMetadata.getNumaSelector()).build();

		// The alias map must be filled before the measure dictionaries and the record query are
		// built, since both look aliases up in it by field expression.
		final Map<String, String> measureFieldExpressionToAliasMap = new HashMap<>();
		measureFieldExpressionsStream(newQuery).forEach(
				fieldExpression -> measureFieldExpressionToAliasMap.put(fieldExpression, measureFieldExpressionToAlias(fieldExpression)));

		// Throws NullPointerException when a group-by field has no dictionary, and
		// IllegalStateException from toUnmodifiableMap if two group-by fields share an alias.
		final Map<String, IDictionary<Object>> groupByFieldDictionaries = buildGroupByFieldDictionaries(newQuery, queryMetadata);

		final Map<String, IDictionary<Object>> measureDictionaries =
				buildMeasureDictionaries(newQuery, queryMetadata, measureFieldExpressionToAliasMap);

		// If compile returns anything other than a CompiledQuery, this cast throws
		// ClassCastException.
		final CompiledQuery compiledQuery =
				(CompiledQuery) AQueryRunner.compile(
						queryMetadata,
						toRecordQuery(newQuery, measureFieldExpressionToAliasMap)
				);

		// Captures newQuery, the schema metadata and the already-built group-by dictionaries;
		// coordinate resolution happens only when the supplier is called.
		final Supplier<AggregateQueryResultMetadata> resultMetadataBuilder = () -> buildResultMetadata(
				newQuery,
				queryMetadata,
				groupByFieldDictionaries
		);

		return new DatastorePreparedAggregateQuery(
				compiledQuery,
				newQuery,
				queryResultFormat,
				translationResult.getMapping(),
				measureFieldExpressionToAliasMap,
				groupByFieldDictionaries,
				measureDictionaries,
				resultMetadataBuilder
		);
	}

	private static String measureFieldExpressionToAlias(final String fieldExpression) {
		return PREFIX_ALIAS_FOR_AGG_FIELD + fieldExpression;
	}

	/**
	 * Native aggregations are skipped because their fields are not selected through the record
	 * query; the fields of the rest are flattened and deduplicated, so a field used by two
	 * aggregations appears once.
	 */
	private static Stream<String> measureFieldExpressionsStream(final AggregateQuery query) {
		return query.getAggregations().stream()
				.filter(Predicate.not(IAggregateStore::isNativeAggregation))
				.flatMap(element -> element.getFieldNames().stream())
				.distinct();
	}

	private static Map<String, IDictionary<Object>> buildGroupByFieldDictionaries(
			final AggregateQuery query,
			final IDatastoreSchemaQueryMetadata queryMetadata) {
		// Each group-by field is resolved from the base table along its field path to the store
		// field that owns the dictionary.
		return query.getGroupByFields()
				.stream()
				.collect(Collectors.toUnmodifiableMap(AliasedField::getAlias,
						pointField -> {
							final StoreField targetField = SchemaHelper.resolve(
									queryMetadata.getMetadata(),
									new ReachableField(query.getBaseTable(), pointField.getFieldPath())
							);
							return Objects.requireNonNull(
									queryMetadata.getDictionaries().getDictionary(targetField),
									() -> "Point field " + pointField + " does not have a dictionary."
							);
						}
				));
	}

	private static Map<String, IDictionary<Object>> buildMeasureDictionaries(
			final AggregateQuery query,
			final IDatastoreSchemaQueryMetadata queryMetadata,
			final Map<String, String> measureFieldExpressionToAliasMap
	) {
		// Pairs each measure alias with its dictionary; null dictionaries are filtered out because
		// toUnmodifiableMap rejects null values, and the keep-first merge never fires since
		// distinct expressions yield distinct aliases.
		return measureFieldExpressionsStream(query)
				.map(fieldExpression -> {
					final StoreField targetField = SchemaHelper.resolve(
							queryMetadata.getMetadata(),
							DeprecatedDatabaseApi.createReachableFieldFrom(query.getBaseTable(), fieldExpression)
					);

					return new Pair<String, IDictionary<Object>>(
							measureFieldExpressionToAliasMap.get(fieldExpression),
							queryMetadata.getDictionaries().getDictionary(targetField)
					);
				})
				.filter(entry -> entry.getValue() != null)
				.collect(Collectors.toUnmodifiableMap(Pair::getKey, Pair::getValue, (e1, e2) -> e1));
	}

	private static IRecordQuery toRecordQuery(
			final AggregateQuery query,
			final Map<String, String> measureFieldExpressionToAliasMap
	) {
		// Selected fields are the group-by fields first, in query order, followed by the
		// non-native measure fields under their prefixed aliases.
		final Stream<AliasedField> pointFields = query.getGroupByFields().stream();

		final Stream<AliasedField> measureFields = measureFieldExpressionsStream(query)
				.map(fieldExpression -> AliasedField.create(
						measureFieldExpressionToAliasMap.get(fieldExpression),
						DeprecatedDatabaseApi.toPath(fieldExpression)));

		final List<AliasedField> selectedFields = Stream.concat(pointFields, measureFields).toList();

		// The record query keeps the aggregate query's base table and condition, so it reads
		// exactly the rows the aggregation must see.
		return new RecordQuery(
				query.getBaseTable(),
				query.getCondition(),
				List.copyOf(selectedFields),
				QueryManagerAdapter.DEFAULT_POLICY,
				0
		);
	}

	private static AggregateQueryResultMetadata buildResultMetadata(
			final AggregateQuery query,
			final IDatastoreSchemaQueryMetadata queryMetadata,
			final Map<String, IDictionary<Object>> groupByFieldDictionaries) {
		return new AggregateQueryResultMetadata(
				query.getAggregations(),
				groupByFieldDictionaries,
				resolveCoordinates(query, queryMetadata)
		);
	}

	private static CoordinatesFormat resolveCoordinates(
			final AggregateQuery query,
			final IDatastoreSchemaQueryMetadata queryMetadata) {
		// Coordinates are worked out from the schema description for the group-by fields of the
		// base table, independent of the compiled query.
		return IDictionaryResolver.resolveCoordinates(
				queryMetadata.getMetadata().getDatastoreSchemaDescription(),
				query.getBaseTable(),
				query.getGroupByFields()
		);
	}

}
