package com.ixdaro.database.datastore.private_.query.plan.impl;

import com.ixdaro.database.api.ICondition;
import com.ixdaro.database.api.conditions.BaseConditions;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.datastore.internal.IStoreMetadata;
import com.ixdaro.database.datastore.internal.reference.IReferenceMetadata;
import com.ixdaro.database.datastore.private_.IDatastoreSchemaVersion;
import com.ixdaro.database.datastore.private_.query.plan.ICompiledPartitionContentOperation;
import com.ixdaro.database.datastore.private_.query.plan.IOperation;
import com.ixdaro.database.datastore.private_.query.plan.IPartitionContentOperation;
import com.ixdaro.database.datastore.private_.query.plan.IPartitionOperation;
import com.ixdaro.database.datastore.private_.query.plan.IQueriedStore;
import com.ixdaro.database.datastore.private_.query.plan.IQueryStoreTree;
import com.ixdaro.database.datastore.private_.query.plan.IStoreRowMerge;
import com.ixdaro.database.datastore.private_.query.plan.IStoreSearchBuilder;
import com.ixdaro.database.datastore.private_.query.plan.ITreeStoreNode;
import com.ixdaro.database.datastore.private_.query.plan.Selectivity;
import com.ixdaro.database.datastore.private_.query.plan.condition.IDictionaryOperand;
import com.ixdaro.database.datastore.private_.query.plan.condition.IOperand;
import com.ixdaro.database.datastore.private_.query.plan.condition.impl.ConditionCompiler;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.internal.trove.impl.QIntArrayList;
import com.ixdaro.tech.core.internal.trove.impl.QIntLinkedList;
import com.ixdaro.tech.dictionaries.api.IDictionary;
import com.ixdaro.tech.dictionaries.api.IDictionaryProvider;
import com.ixdaro.tech.records.api.IRecordFormat;

import gnu.trove.list.TIntList;
import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * API to help building a search for a document stored on a {@link IStoreMetadata}.
 */
public class StoreSearchBuilder implements IStoreSearchBuilder {

    /** Store metadata of the search to build */
    protected final IStoreMetadata store;
    /** Query plan tree used to build the search */
    protected final IQueryStoreTree tree;
    /** Node of the query plan tree corresponding to the store metadata of the search */
    protected final ITreeStoreNode node;

    /** Dictionary used to encode the inputs and outputs of the search */
    protected final IDictionaryProvider dictionaries;

    /** Content specific operations */
    protected final List<IPartitionContentOperation> contentOperations;
    /** Disjunction operations */
    protected final List<IPartitionContentOperation> disjunctionOperations;
    /**
     * Conditions involved in this search operation.
     */
    protected final Collection<ICondition> conditionScans;

    /** Flag indicating if the content of this search has been built */
    protected boolean contentBuilt = false;

    /**
     * Constructor.
     *
     * @param dicts Dictionary used to encode the inputs and outputs of the search
     * @param tree Query plan tree used to build the search
     * @param node Node of the query plan tree corresponding to the store metadata of the search
     */
    public StoreSearchBuilder(IDictionaryProvider dicts, IQueryStoreTree tree, ITreeStoreNode node) {
        this.tree = tree;
        this.node = node;
        // The store is never passed in; it is always the one the tree holds for this node, so the
        // builder and the node cannot disagree.
        this.store = tree.get(node).getStore();
        // These lists are mutable: buildContentOperations sorts and appends to the content list,
        // and removeRedundants removes from it.
        this.contentOperations = new LinkedList<>();
        this.disjunctionOperations = new LinkedList<>();
        this.conditionScans = new LinkedList<>();
        this.dictionaries = dicts;
    }

    @Override
    public void addUniqueIndexLookup(int indexId, IDictionaryOperand[] point) {
        // A single point is wrapped in a one-element list so the disjoined lookup class also
        // serves the plain case. It goes straight into the content operations, so removeRedundants
        // can filter it.
        final List<IDictionaryOperand[]> pointList = new ArrayList<>();
        pointList.add(point);
        this.contentOperations.add(
                new UniqueIndexDisjoinedLookup(
                        indexId,
                        this.store.getUniqueFields()[indexId],
                        pointList
                )
        );
    }

    @Override
    public void addUniqueIndexRangeLookup(int indexId, IDictionaryOperand[] start, int rangeCount) {
        final List<IDictionaryOperand[]> startList = new ArrayList<>();
        startList.add(start);

        // The single range count is wrapped in a one-element array; the range lookup constructor
        // throws when it is below 1.
        this.contentOperations.add(
                new UniqueIndexRangeDisjoinedLookup(
                        indexId,
                        this.store.getUniqueFields()[indexId],
                        startList,
                        new int[]{rangeCount}
                )
        );
    }

    @Override
    public void addSecondaryIndexLookup(int indexId, IDictionaryOperand[] point) {
        final List<IDictionaryOperand[]> pointList = new ArrayList<>();
        pointList.add(point);

        this.contentOperations.add(
                new SecondaryIndexDisjoinedLookup(indexId,
                        this.store.getSecondaryFields()[indexId],
                        pointList
                )
        );
    }

    @Override
    public void addSecondaryIndexRangeLookup(int indexId, IDictionaryOperand[] start, int rangeCount) {
        final List<IDictionaryOperand[]> pointList = new ArrayList<>();
        pointList.add(start);

        this.contentOperations.add(
                new SecondaryIndexRangeDisjoinedLookup(indexId,
                        this.store.getSecondaryFields()[indexId],
                        pointList,
                        new int[]{rangeCount}
                )
        );
    }

    /**
     * Disjoined lookups stay apart from the content operations until buildContentOperations
     * appends them.
     */
    @Override
    public void addDisjoinedUniqueIndexLookup(int indexId, List<IDictionaryOperand[]> points) {
        this.disjunctionOperations.add(
                new UniqueIndexDisjoinedLookup(
                        indexId,
                        this.store.getUniqueFields()[indexId],
                        points
                )
        );
    }

    @Override
    public void addDisjoinedSecondaryIndexLookup(int indexId, List<IDictionaryOperand[]> points) {
        this.disjunctionOperations.add(
                new SecondaryIndexDisjoinedLookup(indexId,
                        this.store.getSecondaryFields()[indexId],
                        points
                )
        );
    }

    @Override
    public void addRangeDisjoinedUniqueIndexLookup(int indexId, List<IDictionaryOperand[]> starts, int[] rangeCounts) {
        this.disjunctionOperations.add(
                new UniqueIndexRangeDisjoinedLookup(
                        indexId,
                        this.store.getUniqueFields()[indexId],
                        starts,
                        rangeCounts
                )
        );
    }

    @Override
    public void addRangeDisjoinedSecondaryIndexLookup(int indexId, List<IDictionaryOperand[]> starts, int[] rangeCounts) {
        this.disjunctionOperations.add(
                new SecondaryIndexRangeDisjoinedLookup(indexId,
                        this.store.getSecondaryFields()[indexId],
                        starts,
                        rangeCounts
                )
        );
    }

    @Override
    public void addFieldScan(int fieldIndex, IOperand extractor) {
        // The field type is read here so that FieldScan can price primitive and non-primitive
        // fields differently.
        final int fieldType = this.store.getStoreFormat().getRecordFormat().getType(fieldIndex);
        this.contentOperations.add(new FieldScan(fieldType, fieldIndex, extractor));
    }

    @Override
    public void addAllPartitionSelection(int fieldIndex, IDictionaryOperand extractor) {
        this.contentOperations.add(new ReturnAllPartitionOperation(fieldIndex, extractor));
    }

    @Override
    public void addConditionScan(ICondition condition) {
        // Conditions are only collected here; buildContentOperations turns them into one full
        // scan.
        this.conditionScans.add(condition);
    }

    /**
     * Creates a {@link RowReferenceMerge} aimed at merging the current node with a search
     * performed on a store related to the current one.
     *
     * @param fromNode store node to merge the results with
     * @return the {@link IStoreRowMerge}
     */
    protected RowReferenceMerge createRowMerge(final ITreeStoreNode fromNode) {
        // The edge is owned by this store whenever fromNode is not its parent in the tree. The
        // reference is then looked up as (this node, fromNode) rather than (fromNode, this node).
        final boolean owning = this.tree.getParent(this.node) != fromNode;
        if (owning) {
            // Edge is outgoing
            final IReferenceMetadata reference = this.tree.getEdge(this.node, fromNode);
            final int referenceId = this.store.getReferencesMetadata().indexOf(reference);
            // The reference id is the reference's position in this store's own reference list.
            return new RowReferenceMerge(fromNode, this.node, true, referenceId, isOuterReference(reference));
        } else {
            // Edge is incoming
            final IReferenceMetadata reference = this.tree.getEdge(fromNode, this.node);
            // An incoming reference belongs to the other store, so there is no local reference id
            // and -1 is passed.
            return new RowReferenceMerge(fromNode, this.node, false, -1, isOuterReference(reference));
        }
    }

    /**
     * Creates a {@link BackReferenceRows} aimed at merging the current node with a search
     * performed on a store related to the current one.
     *
     * @param fromNode store node to merge the results with
     * @return the {@link BackReferenceRows}
     */
    protected BackReferenceRows createBackReferenceRows(final ITreeStoreNode fromNode) {
        // Uses the same ownership rule as createRowMerge: this store owns the edge unless fromNode
        // is its parent.
        final boolean owning = this.tree.getParent(this.node) != fromNode;
        if (owning) {
            // Edge is outgoing
            final IReferenceMetadata reference = this.tree.getEdge(this.node, fromNode);
            final int referenceId = this.store.getReferencesMetadata().indexOf(reference);
            return new BackReferenceRows(fromNode, this.node, true, referenceId, isOuterReference(reference));
        } else {
            // Edge is incoming
            final IReferenceMetadata reference = this.tree.getEdge(fromNode, this.node);
            return new BackReferenceRows(fromNode, this.node, false, -1, isOuterReference(reference));
        }
    }

    /**
     * @param reference The reference to check.
     * @return Whether the specified reference is an outer one.
     * @see IQueryStoreTree#getOuterReferences()
     */
    protected boolean isOuterReference(final IReferenceMetadata reference) {
        return isOuterReference(this.tree.getOuterReferences(), reference);
    }

    /**
     * @param outerReferences The set of references that are known to be outer, as computed
     *                        by {@link IQueryStoreTree#getOuterReferences()}.
     * @param reference The reference to check.
     * @return Whether the specified reference is an outer one.
     * @see IQueryStoreTree#getOuterReferences()
     */
    protected static boolean isOuterReference(final Map<String, Set<String>> outerReferences, final IReferenceMetadata reference) {
        // Outer references are keyed by owner store name, then by reference name. An owner with no
        // entry has no outer references.
        final String ownerStoreName = reference.getOwnerStoreName();
        final String refName = reference.getName();
        final Set<String> set = outerReferences.get(ownerStoreName);
        return set != null && set.contains(refName);
    }

    /**
     * Creates an operation referenced by the current builder.<br>
     * This operation relies on on a set of {@link ITreeStoreNode}, used for the merge of the results of the
     * search performed on the store.
     *
     * @param support the stores that this operation must support for the merge
     * @return the operation corresponding to the {@link IStoreSearchBuilder}.
     */
    @Override
    public IOperation build(final ITreeStoreNode[] support) {
        // Content operations must have gone through buildContentOperations, unless none were ever
        // added.
        assert this.contentBuilt || this.contentOperations.isEmpty();
        final List<IStoreRowMerge> rowMerges = new ArrayList<>();

        // A null or empty support produces a search with no row merges.
        if (support != null && support.length > 0) {
            // If contentOperators present, do not create a back reference rows operation.
            int i = 0;
            // With no content operations, the first support node supplies the rows through back
            // references and the rest are merged. For example, 3 support nodes give 1
            // BackReferenceRows and 2 RowReferenceMerge. With content operations, all 3 become
            // RowReferenceMerge.
            if (this.contentOperations.isEmpty()) {
                rowMerges.add(createBackReferenceRows(support[i++]));
            }
            for (; i < support.length; i++) {
                rowMerges.add(createRowMerge(support[i]));
            }
        }
        return new StoreSearch(this.tree, this.node, rowMerges, this.contentOperations);
    }

    @Override
    public Selectivity getSelectivity() {
        // An empty operation list yields UNKNOWN; otherwise the most selective operation's
        // selectivity wins.
        Selectivity result = Selectivity.UNKNOWN;
        Selectivity operationSelectivity;
        for (IPartitionContentOperation op  :contentOperations) {
            operationSelectivity = op.getSelectivity();
            if (operationSelectivity.isMoreSelectiveThan(result)) {
                result = operationSelectivity;
            }
        }
        return result;
    }

    @Override
    public void removeRedundants() {
        // This procedure is reused for every comparison; setIncluder resets its flag before each
        // use.
        final TestAllIncludedProcedure testAllIncludedProcedure = new TestAllIncludedProcedure();
        // Create a list of previous good sets of fields
        final LinkedList<TIntSet> previousFieldSets = new LinkedList<>();
        // filteredOperations and previousFieldSets are parallel lists: position i of each
        // describes the same kept operation.
        final LinkedList<IPartitionContentOperation> filteredOperations = new LinkedList<>();
        // An operation whose field set is contained in an earlier kept one is dropped. A kept one
        // whose set is contained in the current one is replaced. For example, fields {1,2}, then
        // {1}, then {1,2,3}: {1} is dropped, {1,2,3} evicts {1,2}, and only {1,2,3} remains.
        for (IPartitionContentOperation o : this.contentOperations) {
            final TIntSet thisFields = new TIntHashSet(o.getFieldIndexes());
            boolean includedInPrevious = false;
            int index = 0;
            for (final Iterator<TIntSet> it = previousFieldSets.iterator(); it.hasNext();) {
                final TIntSet previousFieldSet = it.next();
                // We check the remaining previously set of operations to determine if at
                // least one includes all the operations listed in the current
                testAllIncludedProcedure.setIncluder(previousFieldSet);
                // This test runs first, so with two identical field sets the earlier operation is
                // kept and the later one dropped. An operation with no fields counts as included
                // in any earlier one.
                thisFields.forEach(testAllIncludedProcedure);
                includedInPrevious = testAllIncludedProcedure.includesAll();
                if (includedInPrevious) {
                    break;
                } else {
                    // We check if the current set includes all fields of the previous one
                    // If so, we remove the previous one
                    testAllIncludedProcedure.setIncluder(thisFields);
                    previousFieldSet.forEach(testAllIncludedProcedure);
                    final boolean previousIncludedInNew = testAllIncludedProcedure.includesAll();
                    if (previousIncludedInNew) {
                        // Removing by the same index keeps both parallel lists aligned; the
                        // decrement offsets the increment below.
                        filteredOperations.remove(index);
                        it.remove();
                        index--;
                    }
                }
                index++;
            }
            /*
             * Here, the current operation is either included in a previous one,
             * or not included in any other previous operation. If not included,
             * we add it as candidate.
             */
            if (!includedInPrevious) {
                filteredOperations.add(o);
                previousFieldSets.add(thisFields);
            }
        }
        // The list is refilled in place so that the reference handed out by getContentOperation
        // stays valid.
        this.contentOperations.clear();
        this.contentOperations.addAll(filteredOperations);
    }

    @Override
    public void buildContentOperations() {
        // This is one-shot: a second call would append the disjunctions and the condition scan
        // again, so it throws.
        if (this.contentBuilt) {
            throw new IxdaRoRuntimeException("Already build!");
        }
        this.contentOperations.addAll(disjunctionOperations);
        // Operations are sorted by ascending cost, so the cheapest runs first. List.sort is
        // stable, so equal costs keep insertion order.
        this.contentOperations.sort(Comparator.comparingInt(IPartitionOperation::getCost));
        // The condition scan is added after sorting, so it is always last whatever its cost.
        if (!this.conditionScans.isEmpty()) {
            // A single condition is used as is; several are combined with AND into one scan.
            final ICondition storeCondition =
                    this.conditionScans.size() == 1 ? this.conditionScans.iterator().next() : BaseConditions
                            .and(this.conditionScans);
            final ConditionFullScan fullScan = new ConditionFullScan(storeCondition,
                    StoreSearchBuilder.this.dictionaries,
                    StoreSearchBuilder.this.store);
            this.contentOperations.add(fullScan);
        }
        this.contentBuilt = true;
    }

    @Override
    public List<IPartitionContentOperation> getContentOperation() {
        // This returns the live list, not a copy.
        return this.contentOperations;
    }

    /** Base implementation for index lookup */
    protected static abstract class AIndexDisjoinedLookup implements IPartitionContentOperation {

        /** Identifier of the index to search on */
        protected final int index;
        /** Indexes of the fields to get from the lookup */
        protected final TIntList fields;
        /** Values to look for in the index */
        protected final List<IDictionaryOperand[]> values;

        /**
         * Constructor.
         * @param index Identifier of the index to search on
         * @param fields Indexes of the fields to get from the lookup
         * @param operands Values to look for in the index
         */
        protected AIndexDisjoinedLookup(int index, TIntList fields, List<IDictionaryOperand[]> operands) {
            this.index = index;
            this.values = operands;
            this.fields = fields;
        }

        @Override
        public Selectivity getSelectivity() {
            return Selectivity.UNKNOWN;
        }

        @Override
        public TIntList getFieldIndexes() {
            return this.fields;
        }

        /**
         * Computes the fields resolving the query.
         *
         * This makes debugging tracing easier.
         *
         * @param storeMetadata the store the search operates on
         * @param fieldPositions the field the search looks after
         * @return a list of field
         */
        protected static List<String> createFieldList(IStoreMetadata storeMetadata, TIntList fieldPositions) {
            // Field positions are turned into names only for the readable summaries.
            final IRecordFormat format = storeMetadata.getStoreFormat().getRecordFormat();
            return IntStream.of(fieldPositions.toArray()).mapToObj(format::getFieldName).collect(Collectors.toList());
        }
    }

    /**
     * Base implementation for index lookups made on multiple ranges.
     *
     */
    protected static abstract class AIndexRangeDisjoinedLookup extends AIndexDisjoinedLookup {

        /** Number of ranges of each looked up value */
        protected final int[] rangeCounts;
        /**
         * Arbitrary factor to compute the cost of a range join.
         * Will be used as a multiplier.
         */
        protected static final float JOIN_FACTOR = 0.7f;

        /**
         * Constructor.
         * @param index Identifier of the index to search on
         * @param fields Indexes of the fields to get from the lookup
         * @param operands Values to look for in the index
         */
        protected AIndexRangeDisjoinedLookup(int index, TIntList fields, List<IDictionaryOperand[]> operands, int[] rangeCounts) {
            super(index, fields, operands);
            this.rangeCounts = rangeCounts;
        }

        /**
         * Compute cost of a single range in the join
         * @param rangeCount Number of ranges to compute
         * @return Estimated cost of searching the specified range count
         */
        int getSingleConjunctionCost(final int rangeCount) {
            // The cost is truncated toward zero: rangeCount 1 gives 6*1*0.7 = 4.2, so 4.
            // rangeCount 3 gives 12.6, so 12. rangeCount 0 gives 0.
            final int baseCost = 6;
            return (int) (baseCost * rangeCount * JOIN_FACTOR);
        }
    }


    /**
     * Summary:
     *      if unique :
     *        - cost is in 1 * conjunctions
     *        - result is either 1 or 0 object in size
     */
    protected static class UniqueIndexDisjoinedLookup extends AIndexDisjoinedLookup {

        protected UniqueIndexDisjoinedLookup(
                int index,
                TIntList fields,
                List<IDictionaryOperand[]> values) {
            super(index, fields, values);
        }

        /**
         * This implementation does not seem to require the limit parameter.
         */
        @Override
        public ICompiledPartitionContentOperation compile(final int limit) {
            // The limit is not passed on because a unique lookup yields at most one row per point.
            return new UniqueIndexDisjoinedLookupCompiledOperation(this.index, this.fields.toArray(), this.values);
        }

        @Override
        public String getSummary(IQueriedStore queriedStore) {
            final List<String> fieldNames = createFieldList(queriedStore.getStore(), getFieldIndexes());
            return "Unique index lookup on " + fieldNames;
        }

        @Override
        public int getCost() {
            // The cost is 1 per looked-up point: 3 points cost 3.
            final int baseCost = 1;
            return baseCost * this.values.size();
        }
    }

    /**
     * Summary (secondaryIndice):
     *      - cost is in 2 * conjunction
     *      - result is either 1 or more object is size.
     */
    protected static class SecondaryIndexDisjoinedLookup extends AIndexDisjoinedLookup {

        protected SecondaryIndexDisjoinedLookup(
                int index,
                TIntList fields,
                List<IDictionaryOperand[]> values) {
            super(index, fields, values);
        }

        @Override
        public ICompiledPartitionContentOperation compile(final int limit) {
            return new SecondaryIndexDisjoinedLookupCompiledOperation(this.index, this.fields.toArray(), this.values, limit);
        }

        @Override
        public String getSummary(IQueriedStore queriedStore) {
            final List<String> fieldNames = createFieldList(queriedStore.getStore(), getFieldIndexes());
            return "Secondary index lookup on " + fieldNames;
        }

        @Override
        public int getCost() {
            // -- note: the number of fetched rows is not counted.
            final int baseCost = 2;
            // The cost is 2 per looked-up point: 3 points cost 6, twice the unique lookup for the
            // same points.
            return baseCost * this.values.size();
        }
    }

    /**
     * Wrapper class for unique index range scan.
     *
     * Summary:
     *      if unique :
     *        - cost is in 1 * conjunctions
     *        - result is either 1 or 0 object in size
     */
    protected static class UniqueIndexRangeDisjoinedLookup extends AIndexRangeDisjoinedLookup {

        protected UniqueIndexRangeDisjoinedLookup(
                int index,
                TIntList fields,
                List<IDictionaryOperand[]> values,
                int[] rangeCounts) {
            super(index, fields, values, rangeCounts);
            // This throws only when every range count is below 1, so a mix of 0 and 2 is accepted.
            // An empty array also throws, since allMatch on no elements is true.
            if (IntStream.of(this.rangeCounts).allMatch(r -> r < 1)) {
                throw new IllegalStateException(
                        "Join lookup used instead of " + UniqueIndexDisjoinedLookup.class
                                .getSimpleName());
            }
        }

        @Override
        public ICompiledPartitionContentOperation compile(final int limit) {
            return new UniqueIndexRangeDisjoinedLookupCompiledOperation(this.index,
                    this.fields.toArray(),
                    this.values,
                    limit);
        }

        @Override
        public String getSummary(IQueriedStore queriedStore) {
            final List<String> fieldNames = createFieldList(queriedStore.getStore(), getFieldIndexes());
            return "Unique index lookup on " + fieldNames;
        }

        @Override
        public int getCost() {
            // The cost is the sum of per-range costs: counts {1,3} give 4 + 12 = 16.
            return IntStream.of(this.rangeCounts)
                    .map(this::getSingleConjunctionCost)
                    .sum();
        }
    }

    /**
     * Wrapper class for secondary index range scan.
     *
     *
     *   if unique :
     *     - cost is in 1 * conjunctions
     *     - result is either 1 or 0 object in size
     * else:
     *     - cost is in 2 * conjunctions
     *     - result is either 1 or more object is size.
     */
    protected static class SecondaryIndexRangeDisjoinedLookup extends AIndexRangeDisjoinedLookup {

        protected SecondaryIndexRangeDisjoinedLookup(
                int index,
                TIntList fields,
                List<IDictionaryOperand[]> values,
                int[] rangeCounts) {
            super(index, fields, values, rangeCounts);
            // This uses the same rule as the unique range lookup: it throws when all counts are
            // below 1 or there are none.
            if (IntStream.of(this.rangeCounts).allMatch(r -> r < 1)) {
                throw new IllegalStateException(
                        "Join lookup used instead of " + SecondaryIndexDisjoinedLookup.class
                                .getSimpleName());
            }
        }

        @Override
        public ICompiledPartitionContentOperation compile(final int limit) {
            return new SecondaryIndexRangeDisjoinedLookupCompiledOperation(this.index,
                    this.fields.toArray(),
                    this.values,
                    limit);
        }

        @Override
        public String getSummary(IQueriedStore queriedStore) {
            final List<String> fieldNames = createFieldList(queriedStore.getStore(), getFieldIndexes());
            return  "Secondary index lookup on " + fieldNames;
        }

        @Override
        public int getCost() {
            // Each range pays 2 extra compared with the unique variant: counts {1,3} give (4+2) +
            // (12+2) = 20.
            final int additionalCost = 2;
            return IntStream.of(this.rangeCounts)
                    .map(r -> getSingleConjunctionCost(r) + additionalCost)
                    .sum();
        }
    }

    /**
     * Class to perform a scan on a given field, and using a key extractor.
     */
    protected static class FieldScan implements IPartitionContentOperation {

        protected final int fieldType;
        protected final int fieldIndex;
        protected final TIntList fieldIndexes;
        protected final IOperand extractor;

        /**
         * Creates a full field scan.
         *
         * @param fieldIndex the field index to search on
         * @param extractor an {@link IOperand} extracting the value  to search for.
         */
        public FieldScan(int fieldType, final int fieldIndex, IOperand extractor) {
            this.fieldType = fieldType;
            this.fieldIndex = fieldIndex;
            this.extractor = extractor;
            // The list holds only the scanned field, so removeRedundants compares it against index
            // lookups on that field.
            this.fieldIndexes = new QIntLinkedList(-1);
            this.fieldIndexes.add(fieldIndex);
        }

        @Override
        public int getCost() {
            final int baseCost;
            // Primitive fields cost 10 and others 1000, so a primitive scan sorts after most point
            // lookups but before non-primitive scans.
            if (Types.isPrimitive(this.fieldType)) {
                baseCost = 10;
            } else {
                baseCost = 1000;
            }
            return baseCost;
        }

        @Override
        public Selectivity getSelectivity() {
            return Selectivity.UNKNOWN;
        }

        @Override
        public String getSummary(IQueriedStore queriedStore) {
            final IRecordFormat recordFormat = queriedStore.getStore().getStoreFormat().getRecordFormat();
            final String fieldName = recordFormat.getFieldName(this.fieldIndex);
            return "Scan of field " + fieldName;
        }

        @Override
        public String toString() {
            return "FieldScan [fieldType=" + this.fieldType + ", fieldIndex="
                    + this.fieldIndex + ", fieldIndexes=" + this.fieldIndexes + "]";
        }

        @Override
        public TIntList getFieldIndexes() {
            return this.fieldIndexes;
        }

        @Override
        public ICompiledPartitionContentOperation compile(final int limit) {
            return new FieldLookupCompiledOperation(this.fieldIndex, this.fieldType, this.extractor, limit);
        }
    }

    /**
     * Class to perform a full scan with a condition to filter out the results. The condition is executed
     * during the scan of the content.
     *
     */
    public static class ConditionFullScan implements IPartitionContentOperation {

        /** Condition used to filter out results of the scan */
        protected final ICondition condition;
        /** Store metadata of the scan */
        protected final IStoreMetadata store;
        /** Dictionary used to encode the inputs and outputs of the scan */
        protected final IDictionaryProvider dictionaryProvider;

        /**
         * Constructor.
         *
         * @param condition Condition used to filter the scanned rows obtained
         * @param dictionaries Dictionary used to encode the inputs and outputs of the scan
         * @param store The store metadata of the search;
         */
        public ConditionFullScan(ICondition condition, IDictionaryProvider dictionaries, IStoreMetadata store) {
            this.condition = condition;
            this.dictionaryProvider = dictionaries;
            this.store = store;
        }

        @Override
        public TIntList getFieldIndexes() {
            assert false : "We should not be interested by the field indexes of this class.";
            return null;
        }

        @Override
        public int getCost() {
            // should appear last
            return 1000 * this.condition.getFieldPaths().size();
        }

        @Override
        public Selectivity getSelectivity() {
            return Selectivity.UNKNOWN;
        }

        @SuppressWarnings("unchecked")
        @Override
        public ICompiledPartitionContentOperation compile(int limit) {
            // This counter tracks the position in fields, which follows the iteration order of
            // getFieldPaths.
            int conditionRecordFieldIndex = 0;
            final Map<FieldPath, Integer> fieldIndexes = new HashMap<>();
            final Map<FieldPath, IDictionary<Object>> dictionaries = new HashMap<>();
            final int[] fields = new int[this.condition.getFieldPaths().size()];
            final IRecordFormat recordFormat = this.store.getStoreFormat().getRecordFormat();
            // Compute the necessary part of the mapping dictionary
            for (FieldPath path : this.condition.getFieldPaths()) {
                // Put in map
                final String fieldName = path.getField();
                final int storeFieldIndex = this.store.getFieldIndex(fieldName);
                assert storeFieldIndex != -1 : "This should have been checked in query validation: "
                        + fieldName;
                // Only dictionarized fields get a dictionary entry; the compiled condition
                // receives no dictionary for the others.
                if (Types.isDictionarized(recordFormat.getType(storeFieldIndex))) {
                    final IDictionary<Object> dic =
                            (IDictionary<Object>) this.dictionaryProvider.getDictionary(storeFieldIndex);
                    dictionaries.put(path, dic);
                }
                fieldIndexes.put(path, storeFieldIndex);
                fields[conditionRecordFieldIndex] = storeFieldIndex;
                conditionRecordFieldIndex++;
            }
            return new ConditionScanCompiledOperation(
                    ConditionCompiler.compile(this.condition, fieldIndexes, recordFormat, dictionaries),
                    fields,
                    limit);
        }

        @Override
        public String getSummary(IQueriedStore queriedStore) {
            return "Condition scan for condition " + this.condition;
        }
    }

    /**
     * Return all documents from the partition. Only possible if value partitioning matches this search.
     */
    public static class ReturnAllPartitionOperation implements IPartitionContentOperation {

        protected final int fieldIndex;
        protected final TIntList fieldIndexes;
        protected final IDictionaryOperand operand;

        public ReturnAllPartitionOperation(int fieldIndex, IDictionaryOperand operand) {
            this.operand = operand;
            this.fieldIndex = fieldIndex;
            this.fieldIndexes = new QIntArrayList();
            this.fieldIndexes.add(fieldIndex);
        }

        @Override
        public int getCost() {
            // This fixed cost of 20 places it after a primitive field scan (10) but before any
            // non-primitive one (1000).
            return 20;
        }

        @Override
        public String getSummary(IQueriedStore queriedStore) {
            final String fieldNames = queriedStore.getStore().getFieldNames(this.getFieldIndexes());
            return "Select whole partitions using value partitioning on fields " + fieldNames;
        }

        @Override
        public TIntList getFieldIndexes() {
            return this.fieldIndexes;
        }

        @Override
        public Selectivity getSelectivity() {
            return Selectivity.UNKNOWN;
        }

        @Override
        public ICompiledPartitionContentOperation compile(int limit) {
            return new ReturnAllPartitionCompiledOperation(this.operand, this.fieldIndex, limit);
        }
    }

    /**
     * Given a field path, identified via a String, returns its corresponding field name
     * (the part after the last path separator).
     *
     * @param path The path of a field.
     * @return the name of the field that is attached to the path.
     */
    protected static String getFieldName(String path) {
        // Everything after the last separator is returned. A path with no separator is returned
        // whole, and a path ending with the separator gives an empty string.
        final int lastSepIndex = path.lastIndexOf(IDatastoreSchemaVersion.PATH_SEPARATOR);
        if (lastSepIndex == -1) {
            return path;
        } else {
            return path.substring(lastSepIndex + 1);
        }
    }
}
