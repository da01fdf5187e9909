package com.ixdaro.database.internal.query.runner;

import com.ixdaro.database.api.ICondition;
import com.ixdaro.database.api.IDatabaseVersion;
import com.ixdaro.database.api.conditions.BaseConditions;
import com.ixdaro.database.api.query.GetByKeyQuery;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.api.schema.IDataTable;
import com.ixdaro.database.api.schema.IDataTableField;
import com.ixdaro.database.internal.condition.IConstantCondition;
import com.ixdaro.database.internal.query.QueryUtil;
import com.ixdaro.database.internal.query.resolution.UnifiedApiQuery;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.core.internal.util.ToStringBuilder;

import io.opentelemetry.api.trace.SpanBuilder;

import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * {@link IRunnableQuery} for {@link GetByKeyQuery}.
 *
 * @param query The query to run.
 * @param keyFieldNames The names of the fields in the key in the order imposed by the schema.
 * @param key The fields of the key being filtered on.
 */
@Getter
@EqualsAndHashCode
@ToString
public class GetByKeyRunnableQuery implements IRunnableQuery {

  private final GetByKeyQuery query;
  private final List<String> keyFieldNames;
  private final List<Object> key;

  /**
   * Private, so instances come only from buildFromVersion. A key held here has therefore passed
   * the size and type checks.
   */
  private GetByKeyRunnableQuery(
      final GetByKeyQuery query, final List<String> keyFieldNames, final List<Object> key) {
    this.query = query;
    this.keyFieldNames = keyFieldNames;
    this.key = key;
  }

  /**
   * Builds a {@link GetByKeyRunnableQuery} from a {@link GetByKeyQuery} and a {@link
   * IDatabaseVersion}.
   *
   * <p>The received key is validated against the target {@link IDataTable key}: its size and the
   * type of each of its values are checked against the key fields of the table.
   *
   * @param version The version against which the query of the database will be evaluated.
   * @param query The query to run.
   * @param key The key values to filter on.
   * @return The corresponding {@link GetByKeyRunnableQuery}.
   */
  public static GetByKeyRunnableQuery buildFromVersion(
      final IDatabaseVersion version, final GetByKeyQuery query, final List<Object> key) {
    final IDataTable table = version.getDatabaseSchema().getTable(query.getBaseTable());
    final List<String> keyFieldNames = table.getKeyFieldNames();
    // The loop below indexes keyFieldNames by positions of key. It relies on both lists having the
    // same size, which this check enforces first.
    QueryUtil.ensureKeySize(key.size(), keyFieldNames.size());
    for (int i = 0; i < key.size(); i++) {
      // Key values are positional: key.get(i) belongs to the i-th key field in schema order.
      IDataTableField field = table.getField(keyFieldNames.get(i));
      // The check is against the undictionarized type of the field. A failure names the field and
      // the position, for example "key[2]".
      Types.validateValueType(
          "Failed to compute query: field " + field.getName(),
          "key[" + i + "]",
          key.get(i),
          field.getType().getUndictionarizedDataType());
    }
    return new GetByKeyRunnableQuery(query, keyFieldNames, key);
  }

  @Override
  public UnifiedApiQuery toUnifiedApiQuery() {
    // Builds one equality per key field and combines them with AND. For key fields [id, date] and
    // key [7, d], this gives id = 7 AND date = d.
    ICondition getByKeyCondition =
        BaseConditions.and(
            IntStream.range(0, keyFieldNames.size())
                .mapToObj(i -> BaseConditions.equal(FieldPath.of(keyFieldNames.get(i)), key.get(i)))
                .toArray(ICondition[]::new));
    // The cast requires the AND condition to be an IConstantCondition. No parameters or timeout
    // are passed for this query.
    return UnifiedApiQuery.from(query, (IConstantCondition) getByKeyCondition);
  }

  @Override
  public Map<String, String> getQueryTags() {
    return this.query.getQueryTags();
  }

  @Override
  public String getType() {
    return "get-by-key";
  }

  @Override
  public String describe() {
    return new ToStringBuilder(this)
        .append("query", this.query.describe())
        .append("keyFieldNames", this.keyFieldNames)
        .append("key", this.key)
        .toString();
  }

  @Override
  public void contributeQueryTags(SpanBuilder spanBuilder) {
    QueryUtil.contributeQueryTags(this.query, spanBuilder);
  }
}
