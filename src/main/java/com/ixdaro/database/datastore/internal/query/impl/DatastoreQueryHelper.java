package com.ixdaro.database.datastore.internal.query.impl;

import com.ixdaro.database.api.ICondition;
import com.ixdaro.database.api.IDatabaseVersion;
import com.ixdaro.database.api.conditions.BaseConditions;
import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.query.DistinctQuery;
import com.ixdaro.database.api.query.GetByKeyQuery;
import com.ixdaro.database.api.query.IListQueryBuilder;
import com.ixdaro.database.api.query.IPartitionedResultAcceptor;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.api.schema.ReachableField;
import com.ixdaro.database.api.schema.StoreField;
import com.ixdaro.database.datastore.internal.IDatastoreSchemaMetadata;
import com.ixdaro.database.datastore.internal.IDatastoreSchemaQueryMetadata;
import com.ixdaro.database.datastore.internal.IDatastoreVersion;
import com.ixdaro.database.datastore.internal.IMultiVersionDatastoreSchema;
import com.ixdaro.database.datastore.internal.IStoreMetadata;
import com.ixdaro.database.datastore.private_.IDatastoreSchemaVersion;
import com.ixdaro.database.datastore.private_.impl.SchemaHelper;
import com.ixdaro.database.datastore.private_.query.ICompiledGetByKey;
import com.ixdaro.database.datastore.private_.query.ICompiledQuery;
import com.ixdaro.database.datastore.private_.query.IRecordQuery;
import com.ixdaro.database.datastore.private_.query.InvalidQueryException;
import com.ixdaro.database.datastore.private_.query.impl.AQueryRunner;
import com.ixdaro.database.datastore.private_.query.impl.CompiledGetByKey;
import com.ixdaro.database.datastore.private_.query.impl.RecordQuery;
import com.ixdaro.database.internal.schema.DeprecatedDatabaseApi;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.format.IParser;
import com.ixdaro.tech.core.api.registry.Registry;
import com.ixdaro.tech.records.api.ICursor;
import com.ixdaro.tech.records.api.IRecordReader;
import com.ixdaro.tech.records.internal.cursor.EmptyResultCursor;
import com.ixdaro.tech.records.internal.cursor.MergeCursor;
import com.ixdaro.tech.records.internal.cursor.SizeLimitCursor;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

/**
 * Helper class to deal with some datastore queries.
 */
public class DatastoreQueryHelper {


  /**
   * Only static helpers live here, so the constructor is private to prevent instances.
   */
  private DatastoreQueryHelper() {
  }

  /**
   * Runs a GetByKey query on this datastore version.
   *
   * @param datastoreVersion The datastore version we want to run the query on.
   * @param storeName        The store to run the query on.
   * @param selectedFields   The fields to return.
   * @param key              the key
   * @return A reader positioned on the record matching the given key.
   * @throws UnsupportedOperationException If the storage engine does not support the command.
   * @see #getByKey(IDatastoreVersion, String, List, Map)
   */
  public static IRecordReader getByKey(final IDatastoreVersion datastoreVersion,
                                       final String storeName,
                                       final List<AliasedField> selectedFields,
                                       final Object[] key) throws UnsupportedOperationException {
    // The GetByKey query is compiled against this same version's schema before it runs, so the
    // compiled query matches the version it reads. It is recompiled on every call.
    return createGetByKeyQuery(
            datastoreVersion.getSchema().getQueryMetadata(),
            storeName,
            selectedFields)
            .runInVersion(datastoreVersion, key);
  }

  /**
   * Runs a GetByKey query on this datastore version.
   *
   * @param datastoreVersion The datastore version we want to run the query on.
   * @param storeName      The store to run the query on.
   * @param selectedFields The fields to return.
   * @param key            the key
   * @return A reader positioned on the record matching the given key.
   * @throws UnsupportedOperationException If the storage engine does not support the command.
   * @see #getByKey(IDatastoreVersion, String, List, Object[])
   */
  public static IRecordReader getByKey(final IDatastoreVersion datastoreVersion,
                                       final String storeName,
                                       final List<AliasedField> selectedFields,
                                       final Map<String, Object> key) throws UnsupportedOperationException {
    // Same as the array overload, except that the key is given as a map instead of an Object[].
    return createGetByKeyQuery(
            datastoreVersion.getSchema().getQueryMetadata(),
            storeName,
            selectedFields)
            .runInVersion(datastoreVersion, key);
  }

  /**
   * Parses the given string to a typed object.
   *
   * @param schema        the schema version
   * @param baseStoreName the base store name
   * @param path          the field which holds this operand
   * @param operand       the string
   * @return a typed object
   */
  public static Object parseStrOperand(final IDatastoreSchemaVersion schema,
                                       final String baseStoreName,
                                       final String path,
                                       final String operand) {
    final IDatastoreSchemaMetadata metadata = schema.getQueryMetadata().getMetadata();
    // The path may cross references. The field is resolved to the store that actually holds it,
    // and that store's parser plugins are consulted.
    final ReachableField field = DeprecatedDatabaseApi.createReachableFieldFrom(baseStoreName, path);
    final StoreField resolvedField = SchemaHelper.resolve(metadata, field);
    final IStoreMetadata store = metadata.getStoreMetadata(resolvedField.getStore());
    // The parser key is looked up by the last field name of the path, in the resolved store's
    // parser plugin map.
    final String parserKey =
            store.getParserPlugins().get(field.getFieldName());
    final IParser<?> parser =
            Registry.getPluginValue(IParser.class, parserKey);
    return parser.parse(operand);
  }

  /**
   * Performs a {@code SELECT DISTINCT fieldName FROM storeName} query.
   *
   * @param databaseVersion The database version.
   * @param storeName       The store to run the query against.
   * @param fieldName       The field to select.
   * @return Set of all distinct values of the provided field name.
   */
  public static Set<Object> selectDistinct(
          final IDatabaseVersion databaseVersion,
          final String storeName,
          final String fieldName) throws IllegalArgumentException, InvalidQueryException {
    // BaseConditions.TRUE means no filtering, so every distinct value in the store is returned.
    return selectDistinct(databaseVersion, storeName, fieldName, BaseConditions.TRUE);
  }

  /**
   * Filters the given provided store on the given field and comparator.
   *
   * <pre>{@code
   * SELECT DISTINCT fieldName FROM storeName WHERE condition
   * }</pre>
   *
   * @param databaseVersion The database version.
   * @param storeName       The store to run the query against.
   * @param fieldName       The field on which to filter on.
   * @param condition       A condition to filter on
   * @return Set of all distinct values of the provided field name.
   */
  public static Set<Object> selectDistinct(
          final IDatabaseVersion databaseVersion,
          final String storeName,
          final String fieldName,
          final ICondition condition)
          throws IllegalArgumentException, InvalidQueryException {
    // A null condition is treated as TRUE. The query may run for up to one hour before a
    // TimeoutException is raised.
    try (ICursor cursor = databaseVersion
            .getQueryRunner()
            .distinctQuery(DistinctQuery.builder()
                    .baseTable(storeName)
                    .fields(List.of(AliasedField.fromFieldName(fieldName)))
                    .condition(Objects.requireNonNullElse(condition, BaseConditions.TRUE))
                    .build()
            )
            .withTimeout(Duration.ofHours(1))
            .run()) {
      // The set is fully collected before try-with-resources closes the cursor, so the returned
      // set remains usable afterwards.
      return StreamSupport.stream(cursor.spliterator(), false)
              .map(r -> r.read(fieldName))
              .collect(Collectors.toUnmodifiableSet());
    } catch (TimeoutException e) {
      // The checked TimeoutException is rethrown unchecked, so callers only see a runtime
      // exception.
      throw new IxdaRoRuntimeException("Timeout executing distinct query " + e);
    }
  }

  /**
   * Checks if a record with the given value can be found in the requested store in the given database version
   *
   * <pre>{@code
   * SELECT fieldName FROM storeName WHERE fieldName = value LIMIT 1
   * }</pre>
   * <p>if a record is found the method stops the search and returns true, otherwise it returns false</p>
   *
   * @param databaseVersion The database version
   * @param storeName       The name of the store
   * @param fieldName       The name of the field
   * @param value           The value to check
   * @return true if a record with the value is found, false otherwise
   */
  public static boolean exist(
          final IDatabaseVersion databaseVersion,
          final String storeName,
          final String fieldName,
          final Object value)
          throws NullPointerException, IllegalArgumentException, InvalidQueryException {
    // The cast exposes withResultsLimit. A limit of 1 stops the scan at the first matching record.
    try (final ICursor result = databaseVersion.getQueryRunner()
            .listQuery(
                    ((IListQueryBuilder.IListQueryCompiler) databaseVersion.getQueryManager()
                            .listQuery()
                            .forTable(storeName)
                            .withCondition(BaseConditions.equal(FieldPath.of(fieldName), value))
                            .withTableFields(fieldName))
                            .withResultsLimit(1)
                            .toQuery()
            ).run()) {
      // next() is true exactly when at least one record matched. The cursor is closed on return
      // either way.
      return result.next();
    }
  }

  /**
   * A collector for several cursor into a {@link MergeCursor}.
   */
  public static class CursorCreator implements IPartitionedResultAcceptor {

    /**
     * Provides the record formats for the empty result and the limit applied to the merged result.
     */
    protected final ICompiledQuery query;
    /**
     * Cursors to merge.
     */
    protected final SortedMap<Integer, ICursor> toMerge;
    /**
     * Merge of all the cursors.
     */
    protected ICursor cursor;
    /**
     * A copy of the flag to directly query a dictionarized store.
     */
    private final boolean dictionarizedCursor;
    /**
     * Set by completeExceptionally and rethrown, wrapped, by getCursor.
     */
    protected Throwable ex;

    /**
     * Constructor.
     *
     * @param query               used to check the number of results
     * @param dictionarizedCursor flag to directly query a dictionarized store.
     */
    public CursorCreator(final ICompiledQuery query, final boolean dictionarizedCursor) {
      this.query = query;
      toMerge = new TreeMap<>();
      this.dictionarizedCursor = dictionarizedCursor;
    }

    /**
     * Partition results may arrive concurrently, so insertions are synchronized. Nulls are
     * rejected because MergeCursor cannot handle null sub-cursors; callers must pass an
     * EmptyResultCursor instead.
     */
    @Override
    public void onResult(final int partitionId, final ICursor partitionResult) {
      Objects.requireNonNull(
              partitionResult,
              () ->
                      MergeCursor.class.getSimpleName()
                              + " does not handle null sub cursors, use "
                              + EmptyResultCursor.class.getName()
                              + " instead.");

      if (partitionResult instanceof EmptyResultCursor) {
        // Empty results are left out of the merge.
        return;
      }

      synchronized (this.toMerge) {
        // A second result for the same partition id replaces the first.
        this.toMerge.put(partitionId, partitionResult);
      }
    }

    /**
     * Expects every onResult call to have returned before it is invoked. With no non-empty
     * partition, the empty cursor still carries the format selected by the dictionarized flag.
     */
    @Override
    public void complete() {
      final ICursor result;
      if (this.toMerge.isEmpty()) {
        if (this.dictionarizedCursor) {
          result =
                  new EmptyResultCursor(
                          this.query.getQueryResultFormat().getDictionarizedRecordFormat());
        } else {
          result =
                  new EmptyResultCursor(this.query.getQueryResultFormat().getPlainRecordFormat());
        }
      } else {
        ICursor mergeResult = new MergeCursor(this.toMerge.values().toArray(new ICursor[0]));

        // A limit of 0 means unlimited. The limit applies to the merged total: three partitions of
        // 10 rows each with a limit of 10 yield 10 rows, not 30.
        final int limit = this.query.getOriginatingQuery().getLimit();
        if (limit != 0) {
          mergeResult = new SizeLimitCursor(mergeResult, limit);
        }

        result = mergeResult;
      }

      this.cursor = result;
    }

    /**
     * Only records the failure. getCursor is where it surfaces.
     */
    @Override
    public void completeExceptionally(Throwable ex) {
      this.ex = ex;
    }

    /**
     * Returns the cursor resulting from the merge of all the partitions.
     *
     * @return the merged cursor
     * @throws IxdaRoRuntimeException if the query failed, wrapping the cause of the failure
     */
    public ICursor getCursor() {
      // A recorded failure takes precedence over any cursor built by complete. If neither callback
      // ran, null is returned.
      if (null != this.ex) {
        throw new IxdaRoRuntimeException(this.ex);
      }
      return this.cursor;
    }
  }

  /**
   * Returns the size of the cursor.
   * <p>
   * <b>Warning: It consumes the cursor.</b>
   *
   * @param cursor the cursor
   * @return the size of the cursor
   */
  public static int getCursorSize(final ICursor cursor) {
    // Iterates the cursor to its end, so it cannot be read again afterwards. The count is an int.
    int size = 0;
    while (cursor.next()) {
      size++;
    }

    return size;
  }

  /**
   * Gets a compiled query that should run in the version.
   *
   * @param schema         Schema of the shared (shared in the schemas sense) stores.
   * @param storeName      The name of the store to query on.
   * @param condition      The condition should be satisfied by the data selected by the query.
   * @param selectedFields The fields to select.
   * @return a compiled query
   */
  public static ICompiledQuery getQuery(
          final IMultiVersionDatastoreSchema schema,
          final String storeName,
          final ICondition condition,
          final List<AliasedField> selectedFields) {
    final IRecordQuery query =
            new RecordQuery(
                    storeName,
                    condition,
                    selectedFields,
                    new RecordQuery.AutoDetectOuterReference(),
                    0);
    // Compiled against the shared schema's query metadata, so the result can run in any version of
    // that schema.
    return AQueryRunner.compile(schema.getQueryMetadata(), query);
  }

  /**
   * Creates a new GetByKey query runner. Prevents users from manipulating implementation classes.
   *
   * @param metadata The <b>base</b> store schema metadata to run the query on.
   * @param storeName       The store to run the query on.
   * @param selectedFields The fields to return.
   * @return A new GetByKey query runner.
   * @throws UnsupportedOperationException If the storage engine does not support the method.
   */
  public static ICompiledGetByKey createGetByKeyQuery(
          final IDatastoreSchemaQueryMetadata metadata,
          final String storeName,
          final List<AliasedField> selectedFields) throws UnsupportedOperationException {
    return CompiledGetByKey.compileGetByKeyQuery(metadata,
            GetByKeyQuery.builder()
                    .baseTable(storeName)
                    .fields(selectedFields)
                    .build());
  }
}
