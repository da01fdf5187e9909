package com.ixdaro.database.datastore.private_.query.plan.condition.impl;

import com.ixdaro.database.api.ICondition;
import com.ixdaro.database.api.conditions.BaseConditions;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.datastore.internal.IDatastoreSchemaQueryMetadata;
import com.ixdaro.database.datastore.internal.IStoreMetadata;
import com.ixdaro.database.datastore.internal.dictionary.ISchemaDictionaryProvider;
import com.ixdaro.database.datastore.private_.query.IOuterReferencePolicy;
import com.ixdaro.database.datastore.private_.query.plan.IDatastoreQueryMonitor;
import com.ixdaro.database.datastore.private_.query.plan.IQueriedStore;
import com.ixdaro.database.datastore.private_.query.plan.IQueryStoreTree;
import com.ixdaro.database.datastore.private_.query.plan.IStoreSearchBuilder;
import com.ixdaro.database.datastore.private_.query.plan.ITreeStoreNode;
import com.ixdaro.database.datastore.private_.query.plan.condition.IConstantOperand;
import com.ixdaro.database.datastore.private_.query.plan.condition.IDictionaryOperand;
import com.ixdaro.database.datastore.private_.query.plan.condition.IOperand;
import com.ixdaro.database.datastore.private_.query.plan.impl.StoreSearchBuilder;
import com.ixdaro.database.internal.condition.ConditionNormalizer;
import com.ixdaro.database.internal.condition.IBaseCondition;
import com.ixdaro.database.internal.condition.IConstantCondition;
import com.ixdaro.database.internal.condition.IDynamicCondition;
import com.ixdaro.database.internal.condition.ImplementationCode;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.properties.IxdaRoProperty;
import com.ixdaro.tech.core.api.properties.PropertyRegistry;
import com.ixdaro.tech.core.internal.util.CollectionUtil;
import com.ixdaro.tech.dictionaries.api.IDictionary;
import com.ixdaro.tech.dictionaries.api.IDictionaryProvider;
import com.ixdaro.tech.partitioning.internal.IPartitioning;

import gnu.trove.list.TIntList;
import gnu.trove.procedure.TIntProcedure;
import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * The parsing is done in two phases:
 *
 * <p>1. Split the conditions into store units
 *
 * <p>2. Identify the query technique(s) to fetch records from each store using indexes.
 */
public class ConditionParser {

    /** The root predicate */
    protected final ICondition rootCondition;
    /** Dictionaries of the stores of the schema */
    private final ISchemaDictionaryProvider dictionariesByStore;

    /**
     * Copied from the policy at construction. When true and a root condition exists, doParse runs
     * outer reference detection after every store has been planned.
     */
    private final boolean autoDetectOuterReference;

    /** The parsed predicate. */
    private final ParsedCondition parsedCondition;

    /** Indicates whether the planning has already been performed. */
    private boolean parsed = false;

    /** Data collected per query as to performance statistics */
    private IDatastoreQueryMonitor queryMonitor;

    /** Max lookups on unique index with ranged lookups */
    private final int maxUniqueLookups =
            PropertyRegistry.getInteger(
                    IxdaRoProperty.MAX_LOOKUPS_ON_UNIQUE_INDEX, DEFAULT_MAX_UNIQUE_LOOKUP);

    /** Default value for {@link #maxUniqueLookups} */
    public static final int DEFAULT_MAX_UNIQUE_LOOKUP = 10_000;

    /** Max lookups on secondary index with ranged lookups */
    private final int maxSecondaryLookups =
            PropertyRegistry.getInteger(
                    IxdaRoProperty.MAX_LOOKUPS_ON_SECONDARY_INDEX, DEFAULT_MAX_SECONDARY_LOOKUP);

    /** Default value for {@link #maxSecondaryLookups} */
    public static final int DEFAULT_MAX_SECONDARY_LOOKUP = 1_000;

    /**
     * Max number of operands to allow a range lookup when multiple values are provided by the
     * fields.
     */
    private final int maxRangeOperands =
            PropertyRegistry.getInteger(
                    IxdaRoProperty.MAX_RANGE_OPERANDS_WITH_MULTIPLE_VALUES, DEFAULT_MAX_RANGE_OPERANDS);

    /** Default value for {@link #maxRangeOperands} */
    public static final int DEFAULT_MAX_RANGE_OPERANDS = 10;

    /**
     * The schema supplies both the per-store dictionaries and the query monitor. The monitor may
     * be null, and parseStoreConditions checks for that before collecting index recommendations.
     */
    public ConditionParser(
            IDatastoreSchemaQueryMetadata schema,
            ICondition condition,
            IStoreMetadata baseStore,
            IOuterReferencePolicy outerReferencePolicy) {
        this.dictionariesByStore = schema.getDictionaries();
        // the condition parsing assumes that type casting was done before calling this class.
        this.rootCondition = new ConditionNormalizer().normalizeConditionWithoutTypeCasting(condition);
        this.parsedCondition = new ParsedCondition(baseStore, outerReferencePolicy);
        this.queryMonitor = schema.getQueryMonitor();
        this.autoDetectOuterReference = outerReferencePolicy.autoDetectSimple();
    }

    /**
     * Parses the condition. The parsing is only performed on the first call.
     *
     * @return the parsed condition.
     */
    public ParsedCondition parse() {
        // The result is cached in parsedCondition. Later calls return the same instance without
        // splitting the conditions into it a second time.
        if (!parsed) {
            doParse();
            parsed = true;
        }
        return parsedCondition;
    }

    /**
     * Perform the actual parsing. Should only be called by {@link #parse()} to prevent a given
     * {@link ConditionParser} instance from being parsed several times.
     */
    protected void doParse() {
        // 1. Split the query as a recursive tree
        this.split(rootCondition);
        // 2. Identify the smallest set of indices to fetch the values
        IQueryStoreTree resultTree = this.parsedCondition.getResultTree();
        // Each store node is planned on its own from the conditions that split placed on it.
        // Cross-store conditions were already sent to the cursor.
        for (Map.Entry<ITreeStoreNode, IQueriedStore> e : resultTree.entrySet()) {
            this.parseStoreConditions(resultTree, e);
        }
        if (this.autoDetectOuterReference && this.rootCondition != null) {
            // guess outer references using the default value of the fields
            new OuterReferenceDetector().addOuterReferences();
        }
    }

    protected IStoreSearchBuilder createStoreSearchBuilder(
            IDictionaryProvider storeDictionaries, IQueryStoreTree tree, ITreeStoreNode storeNode) {
        return new StoreSearchBuilder(storeDictionaries, tree, storeNode);
    }

    /**
     * The order matters. Disjunctions are planned first and removed, so they are not scanned
     * again. Then single-field EQ/IN conditions fill one operand slot per field, and only after
     * that are index lookups chosen from those slots.
     */
    protected void parseStoreConditions(
            IQueryStoreTree tree, Map.Entry<ITreeStoreNode, IQueriedStore> treeEntry) {
        Collection<ICondition> conditionsToPlan = new ArrayList<>(treeEntry.getValue().getConditions());
        IStoreMetadata store = treeEntry.getValue().getStore();
        IDictionaryProvider storeDictionaries = dictionariesByStore.getStoreDictionaries(store.getName());

        IStoreSearchBuilder ssb = createStoreSearchBuilder(storeDictionaries, tree, treeEntry.getKey());

        int fieldCount = store.getStoreFormat().getRecordFormat().getFieldCount();
        // Indexed by field position. A slot stays null unless an EQ or IN condition constrains
        // that field, and several conditions on one field are ANDed into the same slot.
        IOperand[] conjunctiveValueExtractors = new IOperand[fieldCount];

        DisjoinedIndexLookupPlanner disjoinedIndexLookupPlanner =
                new DisjoinedIndexLookupPlanner(store, ssb, storeDictionaries);
        Collection<ICondition> plannedDisjunctiveConditions =
                disjoinedIndexLookupPlanner.planDisjoinedLookups(conditionsToPlan);
        // This removes the disjunctions from a copy of the queried store's conditions, so the
        // simple-scan pass only sees what is left.
        conditionsToPlan.removeAll(plannedDisjunctiveConditions);
        this.planSimpleConditionScans(
                conditionsToPlan, store, storeDictionaries, ssb, conjunctiveValueExtractors);

        final boolean collectionOn =
                (this.queryMonitor != null && this.queryMonitor.isStoreIndexRecommendationEnabled());
        // The number of constrained fields. An index whose size equals it, and whose fields all
        // have operands, covers exactly the constrained fields. For example, operands on fields 2
        // and 5 with an index on {2,5} give 2 == 2.
        int fieldsToExtractCount = 0;
        if (collectionOn) {
            for (IOperand extractor : conjunctiveValueExtractors) {
                if (extractor != null) {
                    ++fieldsToExtractCount;
                }
            }
        } else {
            // -1 never equals an index size, so no index is reported as fully matched
            fieldsToExtractCount = -1;
        }
        boolean matchAll = false;
        // The compound |= always evaluates its call, so secondary indexes are still planned even
        // when a unique index already matched every constrained field.
        matchAll |= this.planLookupBasedOnUniqueIndexes(
                store, ssb, conjunctiveValueExtractors, fieldsToExtractCount);
        matchAll |= this.planLookupBasedOnSecondaryIndexes(
                store, ssb, conjunctiveValueExtractors, fieldsToExtractCount);
        // Partition selection is only planned on the root store. Other nodes turn every
        // constrained field into a plain field scan.
        if (this.isRootNode(tree, treeEntry)) {
            this.planLookupBasedOnPartitioning(store, ssb, fieldCount, conjunctiveValueExtractors);
        } else {
            this.planLookupOnFields(ssb, fieldCount, conjunctiveValueExtractors);
        }
        // Fields are reported as indexing candidates only when no usable index covered exactly the
        // constrained fields.
        if (collectionOn && !matchAll) {
            TIntSet fields = new TIntHashSet();
            for (int fieldIndex = 0; fieldIndex < fieldCount; ++fieldIndex) {
                if (conjunctiveValueExtractors[fieldIndex] != null) {
                    fields.add(fieldIndex);
                }
            }
            if (!fields.isEmpty()) {
                this.queryMonitor.contributeIndexingCandidates(store.getId(), fields);
            }
        }

        // Runs after every lookup and scan has been added, so redundancy is judged over the
        // complete set before the content operations are built.
        ssb.removeRedundants();
        ssb.buildContentOperations();
        treeEntry.getValue().setStoreSearchBuilder(ssb);
    }

    protected void planSimpleConditionScans(
            Collection<ICondition> cds,
            IStoreMetadata store,
            IDictionaryProvider storeDictionaries,
            IStoreSearchBuilder ssb,
            IOperand[] conjunctiveValueExtractors) {
        for (ICondition cd : cds) {
            // Only single-field EQ/IN base conditions become per-field operands that indexes can
            // use. Everything else, including non-base conditions, is scanned.
            if (cd instanceof IBaseCondition baseCondition) {
                if (matchesFiniteValuesOnSingleField(baseCondition)) {
                    int fieldIndex = getFieldIndex(baseCondition, store);
                    // An index of -1 means the store format has no field with that name.
                    if (fieldIndex == -1) {
                        throw new IxdaRoRuntimeException(
                                "Query validation should enforce that the field "
                                        + baseCondition.getFieldPaths().get(0).getField()
                                        + " exists in the store "
                                        + store.getName());
                    }
                    // The dictionary may be null. createExtractorForCondition then builds object
                    // operands instead of dictionary ones.
                    IDictionary<Object> dic =
                            (IDictionary<Object>) storeDictionaries.getDictionary(fieldIndex);
                    addValueToConjunctiveExtractors(
                            conjunctiveValueExtractors, baseCondition, fieldIndex, dic);
                } else {
                    ssb.addConditionScan(baseCondition);
                }
            } else {
                ssb.addConditionScan(cd);
            }
        }
    }

    protected static boolean matchesFiniteValuesOnSingleField(IBaseCondition baseCondition) {
        return isOnSingleField(baseCondition) && matchesFiniteValues(baseCondition);
    }

    protected void planLookupBasedOnIndexes(
            TIntList[] indexesFields,
            IOperand[] conditionOperands,
            IndexPlanner actor) {
        // An index is only usable when every one of its fields has an operand. The operands are
        // ordered as the index's fields.
        for (int indexId = 0; indexId < indexesFields.length; ++indexId) {
            TIntList fields = indexesFields[indexId];
            IDictionaryOperand[] operands = getOperands(fields, conditionOperands);
            if (operands == null) {
                // This index cannot be used
                continue;
            }
            // This is computed over every constrained field of the store, not only the fields of
            // this index.
            final int crossJoinSize = getLookupCount(conditionOperands);
            // The multipleCount passed to the planner is 0 for a point lookup, where every operand
            // has at most one value. Otherwise it is the number of multi-valued operands; for a
            // single-field index that number is operands.length, which is 1.
            if (fields.size() == 1 || areOnlySinglePositionOperands(operands)) {
                if (fields.size() == 1 && !operands[0].hasAtMostOneValue()) {
                    actor.apply(indexId, operands, operands.length, crossJoinSize);
                } else {
                    // There were only single position operands
                    actor.apply(indexId, operands, 0, crossJoinSize);
                }
            } else if (canJoin(operands)) {
                int count = countJoinOperands(operands);
                actor.apply(indexId, operands, count, crossJoinSize);
            }
        }
    }

    protected boolean planLookupBasedOnUniqueIndexes(
            IStoreMetadata store,
            IStoreSearchBuilder ssb,
            IOperand[] conditionValueExtractors,
            int fieldsToExtractCount) {
        final boolean[] matchAll = new boolean[] { false };
        this.planLookupBasedOnIndexes(
                store.getUniqueFields(),
                conditionValueExtractors,
                (indexId, operands, multipleCount, crossJoinSize) -> {
                    // A range lookup that is rejected adds nothing, but matchAll is still updated
                    // for this index.
                    if (multipleCount == 0) {
                        ssb.addUniqueIndexLookup(indexId, operands);
                    } else if (isRangeLookupAllowed(multipleCount, crossJoinSize, this.maxUniqueLookups)) {
                        ssb.addUniqueIndexRangeLookup(indexId, operands, multipleCount);
                    }
                    matchAll[0] |= fieldsToExtractCount == store.getUniqueFields()[indexId].size();
                });
        return matchAll[0];
    }

    protected boolean planLookupBasedOnSecondaryIndexes(
            IStoreMetadata store,
            IStoreSearchBuilder ssb,
            IOperand[] conditionValueOperands,
            int fieldsToExtractCount) {
        final boolean[] matchAll = new boolean[] { false };
        this.planLookupBasedOnIndexes(
                store.getSecondaryFields(),
                conditionValueOperands,
                (indexId, operands, multipleCount, crossJoinSize) -> {
                    if (multipleCount == 0) {
                        ssb.addSecondaryIndexLookup(indexId, operands);
                    } else if (isRangeLookupAllowed(
                            multipleCount, crossJoinSize, this.maxSecondaryLookups)) {
                        ssb.addSecondaryIndexRangeLookup(indexId, operands, multipleCount);
                    }
                    matchAll[0] |= fieldsToExtractCount == store.getSecondaryFields()[indexId].size();
                });
        return matchAll[0];
    }

    /**
     * Detects whether a range lookup can be done when some fields provide multiple lookups.
     *
     * @param multipleCount number of operands that have multiple values.
     * @param crossJoinSize the number of rows that is expected to be retrieved if split and applied
     *     for each field provided by the index.
     * @param maxLookups the maximum count of lookup that might be needed to provide results to an
     *     index.
     * @return <code>true</code> if a range lookup is allowed.
     */
    protected boolean isRangeLookupAllowed(int multipleCount, int crossJoinSize, int maxLookups) {
        // A single multi-valued operand is always allowed. With several, the cross join must be
        // known and non-negative and below the limit. For example, 50×30 = 1500 passes the unique
        // limit of 10 000 but fails the secondary limit of 1 000. The negative codes from
        // getLookupCount (dynamic, overflow, empty) always fail when there is more than one
        // multi-valued operand.
        return multipleCount == 1
                || (multipleCount <= this.maxRangeOperands
                && 0 <= crossJoinSize
                && crossJoinSize < maxLookups);
    }

    protected boolean isRootNode(
            IQueryStoreTree tree, Map.Entry<ITreeStoreNode, IQueriedStore> node) {
        return tree.getRoot().equals(node.getKey());
    }

    protected void planLookupBasedOnPartitioning(
            IStoreMetadata store,
            IStoreSearchBuilder ssb,
            int fieldCount,
            IOperand[] conditionValueExtractors) {
        IPartitioning partitioning = store.getPartitioning();
        for (int fid = 0; fid < fieldCount; ++fid) {
            if (conditionValueExtractors[fid] != null) {
                if (partitioning.isPartitionedByValue(fid)) {
                    // Fields partitioned by value are resolved to partitions through their
                    // dictionary operand. The cast assumes the extractor for such a field is an
                    // IDictionaryOperand.
                    ssb.addAllPartitionSelection(fid, (IDictionaryOperand) conditionValueExtractors[fid]);
                } else {
                    ssb.addFieldScan(fid, conditionValueExtractors[fid]);
                }
            }
        }
    }

    protected void planLookupOnFields(
            IStoreSearchBuilder ssb, int fieldCount, IOperand[] conditionValueExtractors) {
        for (int fid = 0; fid < fieldCount; ++fid) {
            if (conditionValueExtractors[fid] != null) {
                ssb.addFieldScan(fid, conditionValueExtractors[fid]);
            }
        }
    }

    public boolean areOnlySinglePositionOperands(IDictionaryOperand[] operands) {
        for (IDictionaryOperand e : operands) {
            if (!e.hasAtMostOneValue()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Counts how many {@link IOperand}s will need a lookup upon substitutions.
     *
     * @param operands the operands of the index lookup.
     * @return how many of these {@link IOperand}s will need a lookup during substitution.
     */
    protected static int countJoinOperands(IDictionaryOperand[] operands) {
        int largeOperandCount = 0;
        for (IDictionaryOperand operand : operands) {
            if (!operand.hasAtMostOneValue()) {
                ++largeOperandCount;
            }
        }
        return largeOperandCount;
    }

    /**
     * The default maxRangeOperands is 10, so at most ten multi-valued operands can take part in
     * one index lookup.
     */
    protected boolean canJoin(IDictionaryOperand[] operands) {
        return countJoinOperands(operands) <= this.maxRangeOperands;
    }

    /**
     * Returns null as soon as one index field has no operand. Trove stops iterating when execute
     * returns false.
     */
    protected static IDictionaryOperand[] getOperands(TIntList fields, IOperand[] extractors) {
        final FindExtractorProcedure proc = new FindExtractorProcedure(fields.size(), extractors);
        fields.forEach(proc);
        return proc.getResult();
    }

    /**
     * Calculates the number of tuples that should match <code>operands</code>, this corresponds to
     * the cross join size.
     *
     * @param operands the operands to apply.
     * @return the cross join size of these operands or a negative number:
     *     <ul>
     *       <li>-3 there is an empty operand
     *       <li>-2 the size would exceed {@link Integer#MAX_VALUE}
     *       <li>-1 at least one of the operands is not constant
     *     </ul>
     */
    protected static int getLookupCount(IOperand[] operands) {
        // remaining is the largest factor that keeps size within Integer.MAX_VALUE. For example,
        // sizes 70 000 then 40 000 give remaining 30 678 after the first, so the second returns
        // -2. Null slots are skipped, and an empty array gives 1. The codes depend on order: an
        // operand that comes earlier decides the result first.
        int size = 1;
        int remaining = Integer.MAX_VALUE / size;
        for (IOperand operand : operands) {
            if (operand instanceof IConstantOperand cOperand) {
                // Constant operands are evaluated with no parameters.
                final int operandSize = cOperand.getValue(null).size();
                if (operandSize == 0) {
                    // The operand is empty
                    return -3;
                }
                if (operandSize > remaining) {
                    return -2;
                }
                size *= operandSize;
                remaining = Integer.MAX_VALUE / size;
            } else if (operand != null) {
                return -1;
            }
        }
        return size;
    }

    @FunctionalInterface
    protected interface IndexPlanner {

        void apply(int indexId, IDictionaryOperand[] operands, int multipleCount, int crossJoinSize);
    }

    protected static class FindExtractorProcedure implements TIntProcedure {

        protected final IOperand[] extractors;
        protected IDictionaryOperand[] result;
        protected int resultPos = 0;

        public FindExtractorProcedure(int resultSize, IOperand[] extractors) {
            this.result = new IDictionaryOperand[resultSize];
            this.extractors = extractors;
        }

        /**
         * Returning false stops the Trove iteration. The result is discarded, so getOperands
         * reports the index as unusable.
         */
        @Override
        public boolean execute(int value) {
            IOperand e = extractors[value];
            if (e == null) {
                this.result = null;
                return false;
            }
            this.result[resultPos] = (IDictionaryOperand) e;
            ++resultPos;
            return true;
        }

        public IDictionaryOperand[] getResult() {
            return this.result;
        }
    }

    /**
     * Constants found in the dictionary are resolved to positions now. Parameters keep only their
     * name and are resolved later, through the dictionary when one exists.
     */
    protected static IOperand createExtractorForCondition(
            IBaseCondition ecd, IDictionary<Object> dictionary) {
        if (ecd.hasConstantOperand()) {
            // Create an operand holding constant values
            IConstantCondition ccd = (IConstantCondition) ecd;
            if (isOperandASet(ccd)) {
                if (dictionary != null) {
                    // This is a multi-operand case, we need to build the set of values and the
                    // set of positions
                    Set<Object> values = CollectionUtil.castToSet(ccd.getOperand());
                    TIntSet positions = new TIntHashSet();
                    for (Object value : values) {
                        final int position = dictionary.getPosition(value);
                        if (position != -1) {
                            positions.add(position);
                        } else {
                            // A single value missing from the dictionary drops the whole static
                            // set and falls back to an operand that keeps the condition and the
                            // dictionary.
                            return new DictionaryConstantSetOperand(ccd, dictionary);
                        }
                    }
                    return new StaticSetOperand(values, positions);
                }
                return new ObjectConstantSetOperand(ccd);
            }
            if (dictionary != null) {
                final int position = dictionary.getPosition(ccd.getOperand());
                if (position != -1) {
                    // The value is read back from the dictionary at the resolved position, so the
                    // operand holds the dictionary's own instance.
                    return new StaticOperand(dictionary.read(position), position);
                }
                return new DictionaryConstantOperand(ccd, dictionary);
            }
            return new ObjectConstantOperand(ccd);
        }
        // Create an operand holding a parameter
        final IDynamicCondition pcd = (IDynamicCondition) ecd;
        if (dictionary == null) {
            if (isOperandASet(ecd)) {
                return new ObjectDynamicSetOperand(pcd.getParameterName());
            }
            return new ObjectDynamicOperand(pcd.getParameterName());
        }
        if (isOperandASet(ecd)) {
            return new DictionaryDynamicSetOperand(pcd.getParameterName(), dictionary);
        }
        return new DictionaryDynamicOperand(pcd.getParameterName(), dictionary);
    }

    protected static boolean isOperandASet(IBaseCondition ecd) {
        return ImplementationCode.IN == ecd.getImplementationCode();
    }

    protected static void addValueToConjunctiveExtractors(
            IOperand[] holder, IBaseCondition ecd, int fieldId, IDictionary<Object> dictionary) {
        // Several EQ/IN conditions on one field are intersected in one slot. When both sides are
        // constant, the combined operand stays an IConstantOperand, so getLookupCount can still
        // size it.
        IOperand extractorForThisCondition = createExtractorForCondition(ecd, dictionary);
        IOperand previous = holder[fieldId];
        if (previous == null) {
            holder[fieldId] = extractorForThisCondition;
        } else {
            IOperand newOperand =
                    (previous instanceof IConstantOperand previousConstant
                            && extractorForThisCondition instanceof IConstantOperand thisConstant)
                            ? new ConstantAndOperand(previousConstant, thisConstant)
                            : new AndOperand(previous, extractorForThisCondition);
            holder[fieldId] = newOperand;
        }
    }

    protected static int getFieldIndex(ICondition cd, IStoreMetadata storeMetadata) {
        // Callers only pass single-field conditions, so the first field path is the only one.
        assert isOnSingleField(cd) : cd;
        String fieldName = cd.getFieldPaths().get(0).getField();
        return storeMetadata.getStoreFormat().getFieldIndex(fieldName);
    }

    protected static boolean matchesFiniteValues(IBaseCondition ecd) {
        return ImplementationCode.EQ == ecd.getImplementationCode()
                || ImplementationCode.IN == ecd.getImplementationCode();
    }

    /**
     * Indicates whether the given conditions deals with a single field of a store.
     *
     * <p>Fields of this nature can be turned into {@link IOperand} for indexes.
     *
     * @param cd the condition to classify.
     * @return <code>true</code> if the given condition is concerned with a single field.
     */
    static boolean isOnSingleField(ICondition cd) {
        return cd.getFieldPaths().size() == 1;
    }

    /**
     * Splits the top level conditions following the And conditions.
     *
     * <ul>
     *   <li>"and" are taken out and the top level predicates are processed independently.
     *   <li>any other predicate is processed as a unit.
     * </ul>
     *
     * @param cd The predicate to split
     */
    protected void split(ICondition cd) {
        // Nested ANDs are flattened recursively, so and(a, and(b, c)) yields the units a, b and c.
        if (cd instanceof IBaseCondition baseCondition
                && baseCondition.getImplementationCode() == ImplementationCode.AND) {
            // If we encounter a and(..,..) we unwrap
            for (ICondition scd : baseCondition.getSubConditions()) {
                this.split(scd);
            }
        } else {
            // else if we encounter any other kind of predicate we try to put them in the tree
            processUnit(cd);
        }
    }

    /**
     * Computes the number of stores queried by the provided condition.
     *
     * @param cd the condition to analyze.
     * @return how many distinct store paths are mapped by the given condition.
     */
    protected int getRequiredStoreNodesCount(ICondition cd) {
        // Fields on the same store path count once. For example, a.x and a.y give 1, while a.x and
        // b.y give 2.
        List<FieldPath> fieldPaths = cd.getFieldPaths();
        if (fieldPaths.isEmpty()) {
            return 0;
        }
        return (int) fieldPaths.stream().map(FieldPath::getPath).distinct().count();
    }

    protected void processUnit(ICondition unit) {
        // True conditions are always true, we ignore them.
        if (BaseConditions.isTrueCondition(unit)) {
            return;
        }

        int requiredNodesCount = getRequiredStoreNodesCount(unit);

        // Only conditions touching exactly one store path can be planned on a store node.
        // Constant-only and cross-store conditions are evaluated on the cursor.
        switch (requiredNodesCount) {
            case 0 -> // The condition does not depend on records present in any available store.
                    // We can use it to filter any record
                    this.parsedCondition.addToCursor(unit);
            case 1 -> // The condition refers exactly to a node of the tree, we can try to place it.
                    this.parsedCondition.addToTree(unit);
            default -> // If we refer several nodes of the result tree we use a cursor to get the entries
                    this.parsedCondition.addToCursor(unit);
        }
    }

    /**
     * Walks the result tree bottom-up. A parent gets an outer reference for the edge to a child
     * when that child's whole subtree would match a default record. References are keyed by the
     * parent store's name, and each value is a set of edge names.
     */
    private class OuterReferenceDetector {
        private void addOuterReferences() {
            IQueryStoreTree resultTree =
                    ConditionParser.this.parsedCondition.getResultTree();
            Map<String, Set<String>> outerReferences = new HashMap<>();
            addOuterReferences(resultTree.getRoot(), outerReferences);
            resultTree.addOuterReferences(outerReferences);
        }

        private boolean addOuterReferences(
                ITreeStoreNode node, Map<String, Set<String>> outerReferences) {
            IQueryStoreTree resultTree =
                    ConditionParser.this.parsedCondition.getResultTree();
            Collection<ITreeStoreNode> children = resultTree.getChildren(node);
            IQueriedStore store = resultTree.get(node);
            boolean allChildrenNeedOuterRef = true;
            for (ITreeStoreNode childNode : children) {
                // Every child is recursed into before the parent is judged, so references deeper
                // in the tree are recorded even when a sibling fails.
                if (addOuterReferences(childNode, outerReferences)) {
                    outerReferences
                            .computeIfAbsent(store.getStore().getName(), name -> new HashSet<>())
                            .add(resultTree.getEdge(node, childNode).getName());
                } else {
                    allChildrenNeedOuterRef = false;
                }
            }
            // A leaf has no children, so its result depends only on whether the default record
            // satisfies all of its store's conditions.
            return allChildrenNeedOuterRef && defaultRecordWillMatch(store.getConditions(), store);
        }

        private boolean defaultRecordWillMatch(
                Collection<ICondition> cds, IQueriedStore queriedStore) {
            // Only constant conditions can be checked against the default record. Any other kind
            // means no match.
            for (ICondition cd : cds) {
                if (cd instanceof IConstantCondition ccd) {
                    // A default record may match IConstantConditions
                    if (!defaultRecordWillMatch(ccd, queriedStore)) {
                        return false;
                    }
                } else {
                    // we don't support other kind of conditions
                    return false;
                }
            }
            return true;
        }

        private boolean defaultRecordWillMatch(IConstantCondition cd, IQueriedStore queriedStore) {
            // The field and default are only used for EQ and IN. AND, OR and NOT recurse into
            // their subconditions.
            String fieldName = cd.getFieldPaths().get(0).getField();
            Object defautValue = getFieldDefaultValue(queriedStore.getStore(), fieldName);
            switch (cd.getImplementationCode()) {
                case AND -> {
                    for (ICondition scd : cd.getSubConditions()) {
                        if (!(scd instanceof IConstantCondition constantCondition
                                && defaultRecordWillMatch(constantCondition, queriedStore))) {
                            return false;
                        }
                    }
                    return true;
                }
                case OR -> {
                    for (ICondition scd : cd.getSubConditions()) {
                        if (scd instanceof IConstantCondition constantCondition
                                && defaultRecordWillMatch(constantCondition, queriedStore)) {
                            return true;
                        }
                    }
                    return false;
                }
                // This is true as soon as one subcondition does not match, which negates the
                // conjunction of the subconditions.
                case NOT -> {
                    for (ICondition scd : cd.getSubConditions()) {
                        if (!(scd instanceof IConstantCondition constantCondition
                                && defaultRecordWillMatch(constantCondition, queriedStore))) {
                            return true;
                        }
                    }
                    return false;
                }
                case EQ -> {
                    // A null operand matches only a null default.
                    if (cd.getOperand() == null) {
                        return defautValue == null;
                    } else {
                        return cd.getOperand().equals(defautValue);
                    }
                }
                case IN -> {
                    // In this case the operand is a collection
                    Set<Object> setOperand = CollectionUtil.castToSet(cd.getOperand());
                    // A null default matches only if the set holds null.
                    return defautValue == null
                            ? setOperand.stream().anyMatch(Objects::isNull)
                            : setOperand.contains(defautValue);
                }
                default -> {
                    return false;
                }
            }
        }

        /**
         * For a dictionarized field the record format default is a dictionary position, so it is
         * read back to the actual value before comparing.
         */
        private Object getFieldDefaultValue(IStoreMetadata store, String fieldName) {
            int fieldIndex =
                    store.getStoreFormat().getRecordFormat().getFieldIndex(fieldName);
            Object defaultValue =
                    store.getStoreFormat().getRecordFormat().getDefault(fieldIndex);
            IDictionary<?> dic =
                    ConditionParser.this.dictionariesByStore.getDictionary(store.getId(), fieldIndex);
            if (dic != null) {
                return dic.read((Integer) defaultValue);
            }
            return defaultValue;
        }
    }
}
