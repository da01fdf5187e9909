/*
 * Turns list, distinct, get-by-key and aggregate queries into prepared records. Each record holds
 * the query and the names of its named parameters; all but the aggregate record also hold the row
 * format of the selected fields. The builders handed out here are anonymous subclasses whose
 * compileQuery hook calls back into this manager, so a query compiled by a builder and one passed
 * to prepare end up in the same records. The only state is the schema, which the builders and the
 * format computation read.
 */
package com.ixdaro.database.sql.internal.query;

import com.ixdaro.database.api.ICondition;
import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.query.DistinctQuery;
import com.ixdaro.database.api.query.GetByKeyQuery;
import com.ixdaro.database.api.query.IDistinctQueryBuilder;
import com.ixdaro.database.api.query.IGetByKeyQueryBuilder;
import com.ixdaro.database.api.query.IListQueryBuilder;
import com.ixdaro.database.api.query.IPreparedDistinctQuery;
import com.ixdaro.database.api.query.IPreparedGetByKeyQuery;
import com.ixdaro.database.api.query.IPreparedListQuery;
import com.ixdaro.database.api.query.IQueryManager;
import com.ixdaro.database.api.query.IQueryResultFormat;
import com.ixdaro.database.api.query.ListQuery;
import com.ixdaro.database.internal.query.IInternalPreparedListQuery;
import com.ixdaro.database.internal.query.AAggregateQueryBuilder;
import com.ixdaro.database.internal.query.ADistinctQueryBuilder;
import com.ixdaro.database.internal.query.AGetByKeyQueryCompiler;
import com.ixdaro.database.internal.query.AListQueryCompiler;
import com.ixdaro.database.internal.query.AggregateQuery;
import com.ixdaro.database.internal.query.ConditionCompilerUtils;
import com.ixdaro.database.internal.query.IAggregateQueryBuilder;
import com.ixdaro.database.internal.query.IInternalPreparedDistinctQuery;
import com.ixdaro.database.internal.query.IInternalPreparedGetByKeyQuery;
import com.ixdaro.database.internal.query.IPreparedAggregateQuery;
import com.ixdaro.database.internal.query.InternalListQuery;
import com.ixdaro.database.internal.query.QueryResultFormat;
import com.ixdaro.database.sql.internal.query.resolution.SqlResolvedSelectionField;
import com.ixdaro.database.sql.internal.query.resolution.SqlResultModel;
import com.ixdaro.database.sql.internal.schema.SqlDataSchema;
import com.ixdaro.database.sql.internal.schema.SqlSchemaHelper;
import com.ixdaro.tech.dictionaries.api.IDictionaryProvider;
import com.ixdaro.tech.partitioning.internal.INumaNodeSelector;
import com.ixdaro.tech.partitioning.internal.IPartitioning;

import java.util.List;
import java.util.Map;

/**
 * Builds and prepares the queries on a version of an external SQL database. A prepared query is
 * the query itself: its SQL is written when it runs, on the version it runs on.
 */
public class SqlQueryManager implements IQueryManager {

  /**
   * Passed to every builder and read by format to type the selected fields of a table; set once at
   * construction.
   */
  private final SqlDataSchema schema;

  public SqlQueryManager(final SqlDataSchema schema) {
    this.schema = schema;
  }

  /** A prepared list query. */
  public record PreparedList(
      ListQuery getUnderlyingQuery,
      IPartitioning getPartitioning,
      INumaNodeSelector getNumaNodeSelector,
      List<String> getParameterNames,
      IQueryResultFormat getQueryResultFormat)
      implements IInternalPreparedListQuery {}

  /** A prepared distinct query. */
  public record PreparedDistinct(
      DistinctQuery getUnderlyingQuery,
      List<String> getParameterNames,
      IQueryResultFormat getQueryResultFormat)
      implements IInternalPreparedDistinctQuery {}

  /** A prepared get-by-key query; the key values of an external table have no dictionaries. */
  public record PreparedGetByKey(GetByKeyQuery getUnderlyingQuery, IQueryResultFormat getQueryResultFormat)
      implements IInternalPreparedGetByKeyQuery {

    /**
     * Always empty, because prepare(GetByKeyQuery) extracts no named parameters, unlike the list,
     * distinct and aggregate paths.
     */
    @Override
    public List<String> getParameterNames() {
      return List.of();
    }

    @Override
    public IDictionaryProvider getKeyFieldsDictionaries() {
      // A provider that answers null for every id, so no key field of the query is given a
      // dictionary.
      return id -> null;
    }
  }

  /** A prepared aggregate query. */
  public record PreparedAggregate(AggregateQuery getUnderlyingQuery, List<String> getParameterNames)
      implements IPreparedAggregateQuery {}

  /**
   * Names of the named parameters found in the condition, as ConditionCompilerUtils lists them;
   * list, distinct and aggregate preparation all go through here.
   */
  private static List<String> parameters(final ICondition condition) {
    return ConditionCompilerUtils.getNamedParametersList(condition);
  }

  /** @return the plain format of the rows of those fields of the table */
  private IQueryResultFormat format(final String table, final List<AliasedField> fields) {
    // Builds a select with only the table and fields set; the condition, operands and limit keep
    // their defaults. It exists only so SqlResultModel can resolve each field's type and result
    // columns against the schema when the query is prepared.
    final SqlResultModel model = SqlResultModel.of(
        SqlSelectQuery.builder().baseTable(table).selectedFields(fields).build(), schema);
    // Column types are streamed in selection order, so position i of the format matches the i-th
    // selected field; the second argument is an empty map.
    return QueryResultFormat.fromPlainFormat(
        SqlSchemaHelper.getPlainRecordFormat(
            model.getSelectionFields().stream().map(SqlResolvedSelectionField::getType).toList(),
            model),
        Map.of());
  }

  private PreparedList prepareInternal(final InternalListQuery query) {
    // The internal query is turned back into its public form for the record, while its
    // partitioning and NUMA node selector are kept as they are.
    return new PreparedList(query.toPublicListQuery(), query.getPartitioning(),
        query.getNumaNodeSelector(), parameters(query.getCondition()),
        format(query.getBaseTable(), query.getFields()));
  }

  @Override
  public IListQueryBuilder listQuery() {
    // A new compiler on each call; compiling hands the internal query straight to prepareInternal
    // and skips the public-to-internal conversion done by prepare(ListQuery).
    return new AListQueryCompiler(schema) {
      @Override
      protected IInternalPreparedListQuery compileQuery(final InternalListQuery query) {
        return prepareInternal(query);
      }
    };
  }

  @Override
  public IDistinctQueryBuilder distinctQuery() {
    return new ADistinctQueryBuilder(schema) {
      @Override
      protected IInternalPreparedDistinctQuery compileQuery(final DistinctQuery query) {
        // The static type DistinctQuery selects the distinct overload of prepare.
        return prepare(query);
      }
    };
  }

  @Override
  public IGetByKeyQueryBuilder<IGetByKeyQueryBuilder.IGetByKeyCompiler> getByKeyQuery() {
    return new AGetByKeyQueryCompiler(schema) {
      @Override
      protected IInternalPreparedGetByKeyQuery compileQuery(final GetByKeyQuery query) {
        // The static type GetByKeyQuery selects the get-by-key overload of prepare, which stores
        // no parameters.
        return prepare(query);
      }
    };
  }

  /** @return a new builder of aggregate queries */
  public IAggregateQueryBuilder aggregateQuery() {
    // Not an override of IQueryManager. Compiling goes through prepare(AggregateQuery), so the
    // result carries no row format.
    return new AAggregateQueryBuilder(schema) {
      @Override
      protected IPreparedAggregateQuery compileQuery(final AggregateQuery query) {
        return prepare(query);
      }
    };
  }

  @Override
  public PreparedList prepare(final ListQuery query) {
    // The public query is first converted to the internal form, so both list entry points meet in
    // prepareInternal.
    return prepareInternal(InternalListQuery.fromPublicListQuery(query));
  }

  @Override
  public PreparedDistinct prepare(final DistinctQuery query) {
    return new PreparedDistinct(query, parameters(query.getCondition()),
        format(query.getBaseTable(), query.getFields()));
  }

  @Override
  public PreparedGetByKey prepare(final GetByKeyQuery query) {
    return new PreparedGetByKey(query, format(query.getBaseTable(), query.getFields()));
  }

  /** @return the aggregate query prepared */
  public PreparedAggregate prepare(final AggregateQuery query) {
    // Only the query and its parameter names are kept; no result format is computed for aggregates
    // here.
    return new PreparedAggregate(query, parameters(query.getCondition()));
  }
}
