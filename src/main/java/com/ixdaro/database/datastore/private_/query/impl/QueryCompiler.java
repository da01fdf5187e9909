package com.ixdaro.database.datastore.private_.query.impl;

import com.ixdaro.database.api.ICondition;
import com.ixdaro.database.api.conditions.BaseConditions;
import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.api.schema.ReachableField;
import com.ixdaro.database.datastore.internal.IDatastoreSchemaQueryMetadata;
import com.ixdaro.database.datastore.internal.IStoreMetadata;
import com.ixdaro.database.datastore.private_.impl.SchemaHelper;
import com.ixdaro.database.datastore.private_.impl.StoreUtils;
import com.ixdaro.database.datastore.private_.partitioning.select.impl.SkipNonePartitionSelector;
import com.ixdaro.database.datastore.private_.query.ICompiledOperation;
import com.ixdaro.database.datastore.private_.query.ICompiledQuery;
import com.ixdaro.database.datastore.private_.query.ICursorFactoryProvider;
import com.ixdaro.database.datastore.private_.query.IOuterReferencePolicy;
import com.ixdaro.database.datastore.private_.query.IRecordQuery;
import com.ixdaro.database.datastore.private_.query.plan.IOperation;
import com.ixdaro.database.datastore.private_.query.plan.IQueryPlan;
import com.ixdaro.database.datastore.private_.query.plan.IQueryPlanner;
import com.ixdaro.database.datastore.private_.query.plan.IQueryStoreTree;
import com.ixdaro.database.datastore.private_.query.plan.ITreeStoreNode;
import com.ixdaro.database.datastore.private_.query.plan.condition.ICompiledCondition;
import com.ixdaro.database.datastore.private_.query.plan.condition.impl.ConditionCompiler;
import com.ixdaro.database.datastore.private_.query.plan.condition.impl.ConditionParser;
import com.ixdaro.database.datastore.private_.query.plan.condition.impl.ParsedCondition;
import com.ixdaro.database.datastore.private_.query.plan.impl.SimpleQueryPlanner;
import com.ixdaro.database.datastore.private_.record.flatten.impl.FlattenInstructionCreator;
import com.ixdaro.database.internal.query.QueryResultFormat;
import com.ixdaro.database.internal.schema.DeprecatedDatabaseApi;
import com.ixdaro.tech.core.api.util.IPair;
import com.ixdaro.tech.dictionaries.api.IDictionary;
import com.ixdaro.tech.dictionaries.api.IDictionaryProvider;
import com.ixdaro.tech.dictionaries.internal.impl.DictionaryProviderFromArray;
import com.ixdaro.tech.partitioning.internal.IPartitioning;
import com.ixdaro.tech.partitioning.internal.select.IPartitionSelector;
import com.ixdaro.tech.records.api.IRecordFormat;

import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * Object that take a {@link IRecordQuery} and compiles it in an {@link ICompiledQuery} that can be
 * run on datastore partitions.
 */
public class QueryCompiler {

  /**
   * Prefix for the name of additional conditional fields. When a cursor condition involves a field
   * that is not among the selected fields of the query, that field is added as an internal field
   * whose alias starts with this prefix, so that it can be told apart from the fields selected by
   * the user.
   */
  private static final String ADDITIONAL_CONDITION_FIELD_PREFIX =
      "__AdditionalConditionalField_";

  /**
   * Messages are only built when the FINER level is enabled.
   */
  static final Logger logger = Logger.getLogger(QueryCompiler.class.getName());

  static final String LINE_SEPARATOR = System.lineSeparator();

  /** Metadata necessary to perform operations on multiple stores at the same time. */
  protected final IDatastoreSchemaQueryMetadata schemaQueryMetadata;

  /**
   * Planner used to evaluate in which order the store joins will be performed to compute a query.
   */
  protected final IQueryPlanner planner;

  /**
   * Create a QueryCompiler with a specific {@link IQueryPlanner}.
   *
   * @param queryPlanner {@link IQueryPlanner} to use to compile the query
   * @param queryMetadata Metadata to perform queries.
   */
  public QueryCompiler(
      IQueryPlanner queryPlanner, IDatastoreSchemaQueryMetadata queryMetadata) {
    this.schemaQueryMetadata = queryMetadata;
    this.planner = queryPlanner;
  }

  /**
   * Create a QueryCompiler with the default query planner.
   *
   * @param schema metadata of the datastore schema to perform queries
   * @see SimpleQueryPlanner#INSTANCE
   */
  public QueryCompiler(IDatastoreSchemaQueryMetadata schema) {
    this(SimpleQueryPlanner.INSTANCE, schema);
  }

  /**
   * Create a {@link ConditionParser} from an {@link ICondition} and a {@link
   * IDatastoreSchemaQueryMetadata}.
   *
   * @param schema {@link IDatastoreSchemaQueryMetadata} of the current datastore to extract the
   *     hierarchy of stores.
   * @param condition {@link ICondition} to create the condition parser from
   * @param baseStore the base store involved in the query on which the condition shall be
   *     evaluated.
   * @param outerReferences the policy for outer references of the query
   * @return the {@link ConditionParser} to parse the given condition.
   */
  protected ConditionParser createConditionParser(
      IDatastoreSchemaQueryMetadata schema,
      ICondition condition,
      IStoreMetadata baseStore,
      IOuterReferencePolicy outerReferences) {
    return new ConditionParser(schema, condition, baseStore, outerReferences);
  }

  /**
   * Used to generate an {@link IQueryPlan} from a {@link IRecordQuery} and a {@link IQueryStoreTree}.
   *
   * @param recordQuery the {@link IRecordQuery} parsed to generate the condition tree
   * @param tree the query tree created according to the condition
   * @return the query plan tree for this query
   */
  protected IQueryPlan getQueryPlan(IRecordQuery recordQuery, IQueryStoreTree tree) {
    return this.planner.getPlan(recordQuery, tree);
  }

  /**
   * Create a compiled plan from a base query plan. In the compiled plan, the limit of the query
   * is given to the last operation of the plan, the other operations get 0.
   *
   * @param plan a query plan
   * @param root the tree root to get the store to retrieve
   * @param sizeLimit the size limit of the query (i.e. maximum number of records returned)
   * @return a compiled query plan
   */
  protected CompiledQueryPlan compile(IQueryPlan plan, ITreeStoreNode root, int sizeLimit) {
    // The operations keep the order of the plan, because the position of an operation decides
    // whether it receives the limit.
    final List<ICompiledOperation> operations = new ArrayList<>(plan.getOperations().size());

    final Iterator<IOperation> planIterator = plan.getOperations().iterator();
    while (planIterator.hasNext()) {
      final IOperation o = planIterator.next();
      // Only the last operation gets the size limit, and every earlier one gets 0. For example, a
      // plan of three operations compiles with the limits 0, 0, sizeLimit.
      operations.add(o.compile(planIterator.hasNext() ? 0 : sizeLimit));
    }

    return new CompiledQueryPlan(root, operations);
  }

  /**
   * Compile an {@link IRecordQuery} so it can later be executed on the datastore.
   *
   * @param recordQuery the record query to compile to its executable format
   * @return the compiled query
   */
  public ICompiledQuery compileRecordQuery(IRecordQuery recordQuery) {
    // The compilation time covers everything up to the creation of the compiled query. It is
    // truncated to whole milliseconds when it is stored.
    final long start = System.nanoTime();

    // This check only runs when assertions are enabled. Without assertions, a null condition fails
    // later, inside the parser.
    assert recordQuery.getCondition() != null;

    final ICondition preparedCondition = recordQuery.getCondition();

    final String baseStoreName = recordQuery.getStoreName();
    final IStoreMetadata baseStore =
        schemaQueryMetadata.getMetadata().getStoreMetadata(baseStoreName);

    // Parse the condition, i.e. create the join tree and automatically create joins
    // if needed to satisfy the condition
    final ConditionParser parser =
        createConditionParser(
            schemaQueryMetadata, preparedCondition, baseStore, recordQuery.getOuterReferencePolicy());
    // The result tree of the parsed condition already contains the joins that the condition needs,
    // and the planner orders them.
    final ParsedCondition parsedCondition = parser.parse();

    // Generate the query plan to join store by calling the planner on the join tree generated just before
    final IQueryPlan plan = getQueryPlan(recordQuery, parsedCondition.getResultTree());

    // Compile the plan and set the query size limit in the result condition of the last compiled operation
    final int sizeLimit =
        (parsedCondition.hasCursorConditions()) ? 0 : recordQuery.getLimit();

    // With cursor conditions the size limit is 0, because those conditions filter the records only
    // later, in the cursor. A limit applied during the scan would count rows that the cursor may
    // still drop.
    final CompiledQueryPlan compiledPlan =
        compile(plan, parsedCondition.getResultTree().getRoot(), sizeLimit);

    final boolean logMainInfos = logger.isLoggable(Level.FINER);
    // The check avoids building the plan summary string when FINER logging is off.
    if (logMainInfos) {
      logger.log(Level.FINER, "Plan for " + recordQuery + ":" + LINE_SEPARATOR + planSummary(plan));
      logger.log(Level.FINER, "Cursor conditions: " + parsedCondition.getCursorConditions());
    }

    // The selector is built from the compiled operations against the base store's partitioning and
    // record format.
    final IPartitionSelector partitionSkipper =
        createPartitionSelector(
            compiledPlan, baseStore.getPartitioning(), baseStore.getStoreFormat().getRecordFormat());
    final List<AliasedField> resultFields = recordQuery.getSelectedFields();
    final IDictionaryProvider readDictionaries = getReadDictionaries(baseStore, resultFields);

    final IRecordFormat resultFormat = SchemaHelper.getFormat(resultFields, baseStore);
    // Create the cursor factory (that will be associated to the compiledQuery later on)
    final ICursorFactoryProvider cursorFactoryProvider =
        createCursorFactoryProvider(
            baseStore,
            parsedCondition.getCursorConditions(),
            resultFields,
            readDictionaries,
            resultFormat);

    // The result format is described with dictionarized values, together with the dictionaries of
    // the selected fields, so that a caller can decode them.
    final QueryResultFormat queryResultFormat =
        QueryResultFormat.fromDictionarizedFormat(
            resultFormat,
            StoreUtils.collectDictionaries(
                recordQuery.getStoreName(), recordQuery.getSelectedFields(), schemaQueryMetadata));

    // This is the same store lookup as the one for the base store.
    final IStoreMetadata storeMetadata =
        this.schemaQueryMetadata.getMetadata().getStoreMetadata(baseStoreName);
    // Translate the query result field index to the partition format.
    final StoreUtils.TranslationResult translationResult =
        StoreUtils.translatePartitioning(storeMetadata, recordQuery.getSelectedFields());

    final CompiledQuery compiledQuery =
        new CompiledQuery(
            recordQuery,
            compiledPlan,
            queryResultFormat,
            translationResult.getPartitioning(),
            translationResult.getMapping(),
            cursorFactoryProvider,
            partitionSkipper,
            storeMetadata.getNumaSelector());
    final long dur = System.nanoTime() - start;
    compiledQuery.setCompilationTime(TimeUnit.NANOSECONDS.toMillis(dur));
    return compiledQuery;
  }

  /**
   * Create a cursor factory provider according to the presence or not of the cursor conditions in
   * the query.
   *
   * <p>Without cursor conditions, the cursors only flatten the result fields. With cursor
   * conditions, the fields required by the conditions are added to the flattened fields when they
   * are not among the result fields, and the conditions are evaluated on each record.
   *
   * @param baseStoreMetadata the main result store related to the query
   * @param cursorConditions the cursor conditions to check in the final cursor
   * @param resultFields the list of selected fields in the query
   * @param resultFieldsDictionaries dictionaries of the result fields
   * @param resultFormat the format of the result records
   * @return the cursor factory provider.
   */
  protected ICursorFactoryProvider createCursorFactoryProvider(
      IStoreMetadata baseStoreMetadata,
      Collection<ICondition> cursorConditions,
      List<AliasedField> resultFields,
      final IDictionaryProvider resultFieldsDictionaries,
      final IRecordFormat resultFormat) {
    // Without cursor conditions, only the result fields are flattened.
    if (cursorConditions.isEmpty()) {
      // Build-up the (possibly non dictionarised) cursor.
      final int[] resultFlatteningInstructions =
          FlattenInstructionCreator.createInstructions(baseStoreMetadata, resultFields);
      // The instructions are computed once and shared by every factory this provider creates,
      // whatever the dictionarized flag is.
      return dictionarized ->
          new NoConditionCursorFactory(
              resultFlatteningInstructions,
              resultFormat,
              resultFieldsDictionaries,
              dictionarized
          );
    } else {
      // A single condition is used as it is. Several conditions are combined with a logical AND.
      final ICondition cursorConditionDescription =
          cursorConditions.size() == 1
              ? cursorConditions.iterator().next()
              : BaseConditions.and(cursorConditions);

      // Create a copy of the result fields, to which we may add some if the conditional fields are not in the returned ones.
      final List<AliasedField> allFields = new LinkedList<>(resultFields);
      // The set starts with the user aliases, so a generated alias can never shadow a selected
      // field.
      final Set<String> aliases = allFields.stream().map(AliasedField::getAlias).collect(Collectors.toSet());
      // Extract the indexes of the selected fields in the full flattening format.
      final int[] resultToFullMapping = IntStream.range(0, resultFields.size()).toArray();
      // The field index is used when retrieving values from the records, or to get the dictionary by the compilers
      final Map<FieldPath, Integer> fieldIndexes = new HashMap<>();
      final Map<FieldPath, IDictionary<Object>> dictionaries = new HashMap<>();
      final List<FieldPath> requiredFields =
          cursorConditionDescription.getFieldPaths();
      // The result fields keep indexes 0 to n-1 in the full format, so the mapping from result to
      // full format is the identity. For example, with 3 result fields the mapping is [0, 1, 2]
      // and the first added field gets index 3.
      int nextFreeIndex = resultFields.size();
      final TIntSet requiredFieldIndexes = new TIntHashSet();
      int nameId = 0;
      final List<FieldPath> resultFieldPaths = resultFields.stream()
          .map(AliasedField::getFieldPath)
          .toList();
      for (FieldPath requiredField : requiredFields) {
        // If the same path is selected several times, the first occurrence is the one used.
        int index = resultFieldPaths.indexOf(requiredField);
        if (index == -1) {
          // The field is required for the condition but is not part of the result fields.
          // Create a new field for it.
          index = nextFreeIndex++;
          final String fieldExpression = DeprecatedDatabaseApi.getExpression(requiredField);
          // nameId is shared across all the required fields and grows on every attempt, so no two
          // generated aliases repeat a counter. The first one is the prefix followed by "0_" and
          // the field expression.
          String additionalFieldAlias;
          // Ensure the field alias is unique
          do {
            additionalFieldAlias = ADDITIONAL_CONDITION_FIELD_PREFIX +  nameId + "_" + fieldExpression;
            nameId++;
          } while (!aliases.add(additionalFieldAlias));
          allFields.add(AliasedField.create(additionalFieldAlias, requiredField));
        }
        // The required indexes include result fields that the condition reads, not just the fields
        // added for it.
        requiredFieldIndexes.add(index);
        fieldIndexes.put(requiredField, index);
        // The dictionary is resolved from the base store, the same way as for the result fields.
        final IDictionary<Object> dic =
            getDictionary(new ReachableField(baseStoreMetadata.getName(), requiredField));
        dictionaries.put(requiredField, dic);
      }
      // The full format lists the result fields first and then the added condition fields. The
      // condition is compiled against this format, not against the result format.
      final IRecordFormat fullFormat = SchemaHelper.getFormat(allFields, baseStoreMetadata);
      final ICompiledCondition cursorCondition =
          ConditionCompiler.compile(cursorConditionDescription, fieldIndexes,
              fullFormat, dictionaries);
      // Create the compiled RowListFlattenerCursor factory.
      final IPair<int[], int[]> instructions =
          FlattenInstructionCreator.createTwoStepsInstructions(baseStoreMetadata, allFields, requiredFieldIndexes);
      return dictionarized ->
          new ConditionCursorFactory(
              instructions.getLeft(),
              instructions.getRight(),
              resultFormat,
              fullFormat,
              resultToFullMapping,
              cursorConditionDescription,
              cursorCondition
                  .createInstance(-1, ICompiledQuery.WITHOUT_PARAMETER),
              resultFieldsDictionaries,
              dictionarized
          );
    }
  }

  /**
   * Get the dictionaries of the given fields of a store.
   *
   * @param baseStore the store the fields are reached from
   * @param fields the fields to get the dictionaries of
   * @return a provider of the dictionaries, in the order of the fields
   */
  protected IDictionaryProvider getReadDictionaries(IStoreMetadata baseStore, List<AliasedField> fields) {
    // The dictionaries are stored in the same order as the fields, so the dictionary at index i
    // belongs to field i.
    final IDictionary<?>[] dictionaries =
        fields.stream()
            .map(field -> new ReachableField(baseStore.getName(), field.getFieldPath()))
            .map(this::getDictionary)
            .toArray(IDictionary[]::new);
    return new DictionaryProviderFromArray(dictionaries);
  }

  /**
   * Get the dictionary for a field of the schema
   *
   * @param field the field to extract the dictionary from
   * @return the dictionary associated to this field
   */
  @SuppressWarnings("unchecked")
  protected IDictionary<Object> getDictionary(ReachableField field) {
    // The cast is unchecked, so a wrong element type only shows up where a value is used.
    return (IDictionary<Object>) SchemaHelper.getDictionary(schemaQueryMetadata, field);
  }

  /** Builds a summary of the plan, one operation per line. */
  protected String planSummary(IQueryPlan plan) {
    final StringBuilder sb = new StringBuilder();
    // A line separator goes between operations but not after the last one. An empty plan gives an
    // empty string.
    boolean first = true;
    for (final IOperation o : plan.getOperations()) {
      if (!first) {
        sb.append(System.lineSeparator());
      }
      sb.append(o.getSummary());
      first = false;
    }
    return sb.toString();
  }

  /**
   * Create a partition selector according to a {@link CompiledQueryPlan}. Each operation is scanned
   * and the first not null {@link IPartitionSelector} extracted from on the operations is used for
   * the query if there is any.
   *
   * @param queryPlan the compiled plan to extract the partition selector if any
   * @param baseStorePartitioning partitioning of the store on which the conditions of the query are applied (i.e. usually the fact store)
   * @param baseStoreFormat format of the fact store of the query
   * @return the partition selector
   */
  protected IPartitionSelector createPartitionSelector(
      CompiledQueryPlan queryPlan, IPartitioning baseStorePartitioning, IRecordFormat baseStoreFormat) {
    // The operations are checked in plan order, and the first selector that is not null wins. If
    // none applies, no partition is skipped.
    for (final ICompiledOperation co : queryPlan.operations()) {
      final IPartitionSelector ps = co.extractPartitionSelector(baseStorePartitioning, baseStoreFormat);
      if (ps != null) {
        return ps;
      }
    }
    return SkipNonePartitionSelector.INSTANCE;
  }
}
