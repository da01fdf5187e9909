/*
 * Turns a select query description into SQL and then into an executable object of the subclass's
 * type: generate writes the fragment and passes it, together with the query's tags and timeout, to
 * buildQuery. The fragment is built in clause order: SELECT, an optional DISTINCT, a limit when
 * the dialect puts it right after SELECT, the aliased columns and aggregations, FROM from the join
 * compiler, WHERE unless the condition is trivially true, GROUP BY, and otherwise a trailing
 * limit. The dialect is taken from the flavor, so the keywords and the aggregation functions
 * match.
 */
package com.ixdaro.database.sql.internal.query;

import com.ixdaro.database.api.conditions.BaseConditions;
import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.sql.api.query.ISqlPart;
import com.ixdaro.database.sql.api.query.SqlDialectValues;
import com.ixdaro.database.sql.api.query.SqlPartPlaceholder;
import com.ixdaro.database.sql.internal.agg.function.ISqlAggregationFunction;
import com.ixdaro.database.sql.internal.query.model.SqlFragment;
import com.ixdaro.database.sql.internal.query.timetravel.ITimeTravelInformation;
import com.ixdaro.database.sql.internal.schema.SqlDataSchema;
import com.ixdaro.tech.core.api.exceptions.service.NotImplementedException;

import jakarta.annotation.Nullable;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes the SELECT of a {@link SqlSelectQuery}:
 * {@code SELECT [DISTINCT] fields, aggregations FROM table WHERE condition GROUP BY fields LIMIT n}.
 *
 * @param <E> the type of the executable query
 */
public abstract class ASqlSelectGenerator<E> {

  protected final ISqlFlavor sqlFlavor;
  protected final ISqlDialect sqlDialect;
  protected final SqlJoinCompiler joinCompiler;
  protected final SqlConditionCompiler conditionCompiler;
  /**
   * May be null; it is passed unchanged to the join compiler when FROM is written.
   */
  @Nullable protected final ITimeTravelInformation timeTravelInformation;

  protected ASqlSelectGenerator(
      final ISqlFlavor sqlFlavor,
      final SqlJoinCompiler joinCompiler,
      final SqlConditionCompiler conditionCompiler,
      @Nullable final ITimeTravelInformation timeTravelInformation) {
    this.sqlFlavor = sqlFlavor;
    this.sqlDialect = sqlFlavor.sqlDialect();
    this.joinCompiler = joinCompiler;
    this.conditionCompiler = conditionCompiler;
    this.timeTravelInformation = timeTravelInformation;
  }

  /** @return the executable form of the SQL */
  protected abstract E buildQuery(SqlFragment sqlFragment, Map<String, String> tags, @Nullable Duration timeout);

  /** @return the query, written */
  public E generate(final SqlSelectQuery query) {
    return buildQuery(generateFragment(query), query.getTags(), query.getTimeout());
  }

  /** @return the SQL of the query */
  public SqlFragment generateFragment(final SqlSelectQuery query) {
    final SqlDataSchema schema = conditionCompiler.getSchema();
    final String baseTable = query.getBaseTable();
    final SqlFragment fragment = new SqlFragment();
    fragment.append(sqlDialect.selectKeyword());
    if (query.isDistinct()) {
      fragment.append(sqlDialect.distinctKeyword() + sqlDialect.whiteSpace());
    }
    // A limit of zero or less means no limit. The dialect decides whether the limit goes right
    // after SELECT or at the end. The end branch checks this flag, so the limit is written exactly
    // once.
    final boolean limitAfterSelect =
        query.getLimit() > 0
            && sqlDialect.resultLimitPosition() == SqlDialectValues.ResultLimitPosition.AFTER_SELECT;
    if (limitAfterSelect) {
      fragment.append(sqlDialect.limitKeyword() + sqlDialect.whiteSpace() + query.getLimit() + sqlDialect.whiteSpace());
    }
    final List<String> selected = new ArrayList<>();
    final List<String> groupBy = new ArrayList<>();
    for (final AliasedField field : query.getSelectedFields()) {
      // One field may map to several columns, and the i-th column is paired with the i-th alias
      // from the schema. Every one of these columns also becomes a group key.
      final List<String> columns = joinCompiler.columns(schema, baseTable, field.getFieldPath());
      final List<String> aliases =
          schema.getTable(baseTable).getField(field.getFieldPath().getField()).getColumnAliases(field.getAlias());
      for (int i = 0; i < columns.size(); i++) {
        selected.add(columns.get(i) + sqlDialect.asKeyword() + sqlDialect.quoteIdentifier(aliases.get(i)));
      }
      groupBy.addAll(columns);
    }
    for (final SqlAggregationSpec aggregation : query.getAggregations()) {
      selected.add(
          aggregationSql(schema, baseTable, aggregation)
              + sqlDialect.asKeyword()
              + sqlDialect.quoteIdentifier(aggregation.alias()));
    }
    fragment.append(String.join(sqlDialect.argumentSeparator(), selected));
    fragment.append(sqlDialect.whiteSpace());
    joinCompiler.appendFrom(fragment, schema, baseTable, timeTravelInformation);
    // A trivially true condition writes no WHERE. Any other condition is compiled straight into
    // the fragment together with its operands.
    if (!BaseConditions.isTrueCondition(query.getCondition())) {
      fragment.append(sqlDialect.whereKeyword());
      conditionCompiler.compile(query.getCondition(), query.getOperands(), fragment);
    }
    // GROUP BY is written only when there are both aggregations and selected fields. Fields alone
    // are listed without grouping, and aggregations alone give one total row.
    if (!query.getAggregations().isEmpty() && !groupBy.isEmpty()) {
      fragment
          .append(sqlDialect.whiteSpace() + sqlDialect.groupByKeyword() + sqlDialect.whiteSpace())
          .append(String.join(sqlDialect.argumentSeparator(), groupBy));
    }
    if (query.getLimit() > 0 && !limitAfterSelect) {
      fragment.append(
          sqlDialect.whiteSpace() + sqlDialect.limitKeyword() + sqlDialect.whiteSpace() + query.getLimit());
    }
    return fragment;
  }

  /**
   * Finds the function by key in the flavor and lets it write SQL over placeholders arg0, arg1 and
   * so on, one per field. Each placeholder is then replaced by its field's column. For example, if
   * the function writes SUM(arg0), the result is SUM of that column.
   */
  private String aggregationSql(
      final SqlDataSchema schema, final String baseTable, final SqlAggregationSpec aggregation) {
    final ISqlAggregationFunction function =
        sqlFlavor.getAggregationFunctionMap().get(aggregation.functionKey());
    // An unknown key makes the whole generation fail, rather than leaving the aggregation out.
    if (function == null) {
      throw new NotImplementedException(
          "The aggregation function " + aggregation.functionKey() + " is not supported in SQL");
    }
    final List<SqlPartPlaceholder> arguments = new ArrayList<>();
    final Map<SqlPartPlaceholder, String> columns = new HashMap<>();
    for (int i = 0; i < aggregation.fields().size(); i++) {
      final SqlPartPlaceholder placeholder = new SqlPartPlaceholder("arg" + i);
      arguments.add(placeholder);
      columns.put(placeholder, joinCompiler.column(schema, baseTable, aggregation.fields().get(i)));
    }
    final List<ISqlPart> parts = function.generateSql(sqlDialect, arguments);
    return DefaultSqlDialectImplementation.toSql(parts, columns::get);
  }
}
