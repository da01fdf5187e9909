package com.ixdaro.tech.partitioning.internal.impl;

import com.ixdaro.tech.core.api.util.Pair;
import com.ixdaro.tech.core.internal.trove.impl.QIntIntHashMap;
import com.ixdaro.tech.core.internal.trove.impl.QIntSet;
import com.ixdaro.tech.core.internal.ui.ITableBuilder;
import com.ixdaro.tech.core.internal.ui.impl.TableBuilder;
import com.ixdaro.tech.core.internal.util.ArrayUtil;
import com.ixdaro.tech.core.internal.util.UnsafeUtil;
import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;
import com.ixdaro.tech.dictionaries.internal.impl.DictionaryFactory;
import com.ixdaro.tech.partitioning.api.function.IPartitioningFunctionDescription;
import com.ixdaro.tech.partitioning.api.function.IntIntFunction;
import com.ixdaro.tech.partitioning.api.function.impl.ConstantFunctionDescription;
import com.ixdaro.tech.partitioning.api.function.impl.IdentityFunctionDescription;
import com.ixdaro.tech.partitioning.api.function.impl.ModuloFunctionDescription;
import com.ixdaro.tech.partitioning.internal.INumaNodeSelector;
import com.ixdaro.tech.partitioning.internal.IPartitioning;
import com.ixdaro.tech.partitioning.internal.IPartitioningFormat;
import com.ixdaro.tech.partitioning.internal.visitor.APartitioningVisitorFactory;

import gnu.trove.map.TIntIntMap;
import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.io.Serial;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.function.BiFunction;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * Static helpers for building, comparing and reducing partitionings and their field functions; the
 * private constructor keeps it from being instantiated.
 */
public final class PartitioningUtil {
    private PartitioningUtil() {}

    public static TIntIntMap getPartitionedByValueMap(final IPartitioning partitioning,
            final int coordinate) {
        return partitioning.getPartitionedByValueMap(coordinate);
    }

    /**
     * Creates a map where every key is mapped to itself.
     *
     * @param v the keys of the map
     * @return new Map
     */
    public static TIntIntMap createIdentityMapping(final int[] v) {
        return new QIntIntHashMap(v, v);
    }

    /**
     * Creates a {@linkplain ModuloFunction modulo function} of the given {@code modulo}.
     * <p>
     * If the {@code modulo} is a power of two then a more efficient {@linkplain PowerOfTwoModuloFunction modulo function better suited for those kind of modulo}.
     */
    public static IntIntFunction createModuloFunction(final int modulo) {
        return UnsafeUtil.isPowerOfTwo(modulo) ? new PowerOfTwoModuloFunction(modulo) : new ModuloFunction(modulo);
    }

    /**
     * Given a {@link Collection} of {@link IPartitioning} computes the {@link IPartitioning} of greatest common level {@code G} such that:
     * <ul>
     * <li> {@code PartitioningField(G) ⊆ partitioningFields}
     * <li> {@code PartitioningField(G) ⊆ ∩ (PartitioningField(P) ∩ partitioningFields)} for P, leaves from P1 to Pn
     * <li> ∀P ∈ {partitionings}, ∀p ∈ Ps(P),
     *       ∀ p ∈ Ps(G)
     * ∃!f ∈ F(p)
     *  ∧ f(p(r)) = p(r) ∀ r ∈ p(G(r))
     * </ul>
     */
    public static IPartitioning getGreatestCommonPartitioning(
            final Collection<IPartitioning> partitionings,
            final int[] partitioningFields) {

        // Two partitionings are needed because the fold below takes its first two elements
        // unchecked.
        if (partitionings.size() < 2) {
            throw new IllegalArgumentException("At least two partitioning are required: " + partitionings);
        }
        if (partitionings.stream().anyMatch(Objects::isNull)) {
            throw new IllegalArgumentException("Null partitioning provided: " + partitionings);
        }
        // With no fields to share, the only common partitioning is the single-partition constant
        // one, so no visitor is run.
        if (partitioningFields.length == 0) {
            return ConstantPartitioning.INSTANCE;
        }
        // The same field set is passed to every pairwise step, so each step works within the
        // caller's fields.
        final TIntSet totalCommonFields = new QIntSet(partitioningFields, -1);
        final Iterator<IPartitioning> it = partitionings.iterator();
        // Left fold: the common partitioning of P1 and P2 is then combined with P3, and so on. The
        // size check above makes both next() calls valid.
        IPartitioning commonPartitioning = computeGreatestCommonPartitioning(
                it.next(),
                it.next(),
                totalCommonFields);
        while (it.hasNext()) {
            commonPartitioning = computeGreatestCommonPartitioning(
                    commonPartitioning,
                    it.next(),
                    totalCommonFields);
        }

        // The constant partitioning has a single partition, so there is nothing to fill from the
        // sources.
        if (commonPartitioning != ConstantPartitioning.INSTANCE) {
            final TIntIntMap mapping = createIdentityMapping(partitioningFields);
            for (final IPartitioning p : partitionings) {
                initializePartitioning(commonPartitioning, p, mapping);
            }
        }
        return commonPartitioning;
    }

    /**
     * Side-effect-ful operation that fills {@code targetPartitioning} with the non {@link APartitioningNode#NEW_PARTITION_ID}
     * values obtained from {@code sourcePartitioning}.
     * <p>
     * The operation is applied "branch by branch", not changing the partitioning structure.
     *
     * @param targetPartitioning an explicit partitioning automatically updated
     * @param sourcePartitioning an explicit partitioning used to initialize {@code targetPartitioning}
     * @param fieldMapping the referential that maps the field from {@code targetPartitioning} to {@code sourcePartitioning}
     */
    @Deprecated(since = "6.0.3", forRemoval = true)
    public static void initializePartitioning(
            final IPartitioning targetPartitioning,
            final IPartitioning sourcePartitioning,
            final TIntIntMap fieldMapping) {

        if (targetPartitioning instanceof PartiallyKnownPartitioning) {
            // Nothing specific is done for partially known partitionings
        }

        // Partition ids are visited from 0 up to and including the maximum, so each known source
        // partition is registered in the target.
        final int maxPartitionId = sourcePartitioning.getMaxPartitionId();
        for (int i = 0; i <= maxPartitionId; i++) {
            // either new or already known
            targetPartitioning.getPartitionId(sourcePartitioning, fieldMapping, i);
        }
    }

    protected static IPartitioning computeGreatestCommonPartitioning(
            final IPartitioning p1,
            final IPartitioning p2,
            final TIntSet partitioningFields) {
        return p1.accept(
                p2.accept(
                        new APartitioningVisitorFactory.GreatestCommonPartitioningCalculatorFactory(partitioningFields)));
    }

    /**
     * Sorts fields[from, to) ascending and moves functions[from, to) with them, so each field
     * keeps its own function. For example, fields [5, 2] with functions [f, g] become [2, 5] and
     * [g, f]. Both arrays are changed in place.
     */
    public static void sortFieldsAndFunctions(
            final int[] fields,
            final IntIntFunction[] functions,
            final int from,
            final int to) {

        // Generic arrays cannot be created directly, so this is an unchecked raw array.
        final Pair<Integer, IntIntFunction>[] members = new Pair[to - from];
        for (int fieldIdx = from, memberIdx = 0; fieldIdx < to; fieldIdx++, memberIdx++) {
            members[memberIdx] = new Pair<>(fields[fieldIdx], functions[fieldIdx]);
        }

        final Comparator<Pair<Integer, IntIntFunction>> comparator = Comparator.comparingInt(Pair::getKey);
        // Object sort is stable, so equal fields keep their original relative order.
        Arrays.sort(members, comparator);

        for (int fieldIdx = from, memberIdx = 0; memberIdx < members.length; fieldIdx++, memberIdx++) {
            fields[fieldIdx] = members[memberIdx].getLeft();
            functions[fieldIdx] = members[memberIdx].getRight();
        }
    }

    /**
     * Creates a new dictionary wrapping {@code dictionary} according to {@code initialFields} and {@code translatedFields} mapping.
     * <p>
     * The {@code initialFields} will be translated to {@code translatedFields}
     * using the provided mapping {@code fieldMapping}.
     * <p>
     * The wrapped dictionary {@code dictionary} has therefore values that follow the order of {@code initialFields}.
     * <p>
     * The newly created dictionary has values that follow the mapping {@code translatedFields}.
     */
    public static IWritableDictionary<int[]> translateDictionary(
            final IWritableDictionary<int[]> dictionary,
            final int[] initialFields,
            final int[] translatedFields,
            final TIntIntMap fieldMapping) {

        // mapping[i] is the position in translatedFields of the field that initialFields[i] maps
        // to. For example, initialFields [3, 7], map 3→10, 7→11 and translatedFields [11, 10] give
        // [1, 0]. initialFields must have at least translatedFields.length entries.
        final int[] mapping = new int[translatedFields.length];
        for (int i = 0; i < mapping.length; i++) {
            final int idx = ArrayUtil.indexOf(translatedFields, fieldMapping.get(initialFields[i]));
            mapping[i] = idx;
        }
        return DictionaryFactory.wrapDicRecursively(dictionary, mapping);
    }

    public static <T> T createCartesianPartition(
            final List<String> fieldNames,
            final List<IPartitioningFunctionDescription> functionDescriptions,
            final IPartitioningFormat format,
            final BiFunction<int[], IntIntFunction[], T> constructor) {
        // Fields and functions are paired by list position, so both lists must be in the same
        // order and of the same length.
        final int[] fields = fieldNames.stream()
                .mapToInt(format::getRecordFieldIndex)
                .toArray();
        final IntIntFunction[] functions = functionDescriptions.stream()
                .map(IPartitioningFunctionDescription::toFunction)
                .toArray(IntIntFunction[]::new);
        return createCartesianPartition(fields, functions, constructor);
    }

    public static <T> T createCartesianPartition(
            final int[] fields,
            final IntIntFunction[] functions,
            final BiFunction<int[], IntIntFunction[], T> constructor) {
        // The sort runs on the caller's arrays, so the caller sees them reordered. Arrays that are
        // already sorted are passed to the constructor as they are.
        if (!ArrayUtil.isSorted(fields)) {
            sortFieldsAndFunctions(fields, functions, 0, fields.length);
        }
        return constructor.apply(fields, functions);
    }

    /**
     * Checks if the partitioning function description maps to the {@link ConstantFunction}.
     *
     * @param partitioningFunction the partitioning function description to check
     * @return true if and only if partitioningFunction describes the {@link ConstantFunction}.
     */
    public static boolean isConstantFunctionPartitioning(final IPartitioningFunctionDescription partitioningFunction) {
        // Reference comparison, so this is true only when toFunction returns the shared
        // ConstantFunction instance.
        return partitioningFunction.toFunction() == ConstantFunction.INSTANCE;
    }

    /**
     * An implementation of {@link IntIntFunction modulo function}.
     */
    @Data
    public static class ModuloFunction implements IntIntFunction, Serializable {
        @Serial
        private static final long serialVersionUID = 610L;

        public static final String FUNCTION_NAME = "modulo";

        @Deprecated(since = "6.1.0", forRemoval = true)
        @SuppressWarnings("DeprecatedIsStillUsed")
        public static final String LEGACY_FUNCTION_NAME = "hash";

        protected final int modulo;

        protected ModuloFunction(final int modulo) {
            ModuloFunctionDescription.validate(modulo);
            this.modulo = modulo;
        }

        @Override
        public boolean isInvertible() {
            return false;
        }

        @Override
        public int inverse(final int output) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int getCardinality() {
            return modulo;
        }

        /**
         * This function can be derived from another modulo when that modulo is a multiple of this
         * one. For example, x % 4 == (x % 8) % 4, but x % 3 cannot be recovered from x % 8. Any
         * invertible function also works, since its input can be recovered.
         */
        @Override
        public boolean isFunctionOf(final IntIntFunction other) {
            if (other instanceof ModuloFunction moduloFunction) {
                return moduloFunction.modulo % this.modulo == 0;
            }
            return other.isInvertible();
        }

        @Override
        public int compute(final int input) {
            checkInputPartitioningValue(input);
            return input % modulo;
        }

        @Override
        public int compute(final IntIntFunction other, final int otherOutput) {
            checkInputPartitioningValue(otherOutput);
            // The other output is already a remainder of a multiple of this modulo, so reducing it
            // again gives the same result as reducing the original value.
            if (other instanceof ModuloFunction) {
                return otherOutput % modulo;
            }
            if (other.isInvertible()) {
                return compute(other.inverse(otherOutput));
            }
            // Neither a modulo nor invertible: the original value cannot be recovered from
            // otherOutput.
            throw new IllegalStateException();
        }

        @Override
        public IPartitioningFunctionDescription getDescription() {
            return new ModuloFunctionDescription(modulo);
        }

        @Override
        public String toHumanString(final Collection<String> fields) {
            // Renders, for example, "modulo4(a, b)".
            return this + "(" + String.join(", ", fields) + ")";
        }

        @Override
        public String toString() {
            return "modulo" + modulo;
        }
    }

    /**
     * A {@link ModuloFunction modulo function} where the modulo is a power of two.
     */
    @EqualsAndHashCode(callSuper = false)
    public static class PowerOfTwoModuloFunction extends ModuloFunction {
        @Serial
        private static final long serialVersionUID = 1L;
        private final int mask;

        /**
         * @param modulo the modulo of the function which must be a power of two (e.g. 32, 64, 1024, …)
         */
        protected PowerOfTwoModuloFunction(final int modulo) {
            // The base constructor validates the modulo first. The power-of-two check is then
            // applied on top of it.
            super(modulo);
            if (!UnsafeUtil.isPowerOfTwo(modulo)) {
                throw new IllegalArgumentException(
                        "The modulo " + modulo + " is not a power of two. Use " + ModuloFunction.class.getName() + " instead.");
            }
            // For a non-negative input, input & (2^k - 1) equals input % 2^k. For example, modulo
            // 32 gives mask 31, and 70 & 31 == 6 == 70 % 32.
            mask = modulo - 1;
        }

        @Override
        public int compute(final int input) {
            checkInputPartitioningValue(input);
            return input & mask;
        }
    }

    public static class IdentityFunction implements IntIntFunction {
        public static final IdentityFunction INSTANCE = new IdentityFunction();

        public static final String FUNCTION_NAME = "value";

        private IdentityFunction() {
        }

        @Override
        public boolean isInvertible() {
            return true;
        }

        @Override
        public int inverse(final int output) {
            return output;
        }

        @Override
        public int getCardinality() {
            return -999;
        }

        @Override
        public boolean isFunctionOf(final IntIntFunction other) {
            // Values are recovered from another function only through its inverse, so only
            // invertible functions qualify.
            return other.isInvertible();
        }

        @Override
        public int compute(final int input) {
            checkInputPartitioningValue(input);
            return input;
        }

        @Override
        public int compute(final IntIntFunction other, final int otherOutput) {
            checkInputPartitioningValue(otherOutput);
            // Returns the original value by undoing the other function.
            return other.inverse(otherOutput);
        }

        @Override
        public String toHumanString(final Collection<String> fields) {
            return "value(" + String.join(", ", fields) + ")";
        }

        @Override
        public String toString() {
            return "value";
        }

        @Override
        public IPartitioningFunctionDescription getDescription() {
            return IdentityFunctionDescription.INSTANCE;
        }
    }

    /**
     * An implementation of {@link IntIntFunction} with cardinality == 1 that returns 0 on all inputs.
     */
    public static class ConstantFunction implements IntIntFunction {
        public static final ConstantFunction INSTANCE = new ConstantFunction();

        public static final String FUNCTION_NAME = "constant";

        private ConstantFunction() {
        }

        @Override
        public boolean isInvertible() {
            return false;
        }

        @Override
        public int inverse(final int output) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int getCardinality() {
            return 1;
        }

        @Override
        public boolean isFunctionOf(final IntIntFunction other) {
            // A single bucket can be derived from any other function.
            return true;
        }

        @Override
        public int compute(final int input) {
            // The input is still validated even though it does not affect the result.
            checkInputPartitioningValue(input);
            return 0;
        }

        @Override
        public int compute(IntIntFunction other, int otherOutput) {
            checkInputPartitioningValue(otherOutput);
            return 0;
        }

        @Override
        public String toHumanString(final Collection<String> fields) {
            return "constant";
        }

        @Override
        public String toString() {
            return FUNCTION_NAME;
        }

        @Override
        public IPartitioningFunctionDescription getDescription() {
            return ConstantFunctionDescription.INSTANCE;
        }
    }

    public static IPartitioning reducePartitioning(
            IPartitioning partitioning,
            int[] selectedFields
    ) {
        return partitioning.createReducedPartitioning(selectedFields);
    }

    /*
     * Maps the partitions of an original partitioning to the partitions of its
     * reduction on a selection of fields, and back.
     */
    public static class ReducedPartitioningFunction {
        @Getter
        private final IPartitioning reducedPartitioning;
        private final IPartitioning originalPartitioning;
        private final TIntIntMap selectedFieldIdentityMap;

        public ReducedPartitioningFunction(IPartitioning originalPartitioning, int[] selectedFields) {
            this.originalPartitioning = originalPartitioning;
            this.reducedPartitioning = reducePartitioning(originalPartitioning, selectedFields);
            this.selectedFieldIdentityMap = createIdentityMapping(selectedFields);
        }

        public int getReducedPartitionId(int partitionId) {
            return reducedPartitioning
                    .getPartitionId(originalPartitioning, selectedFieldIdentityMap, partitionId);
        }

        public TIntSet getOriginalPartitionId(int reducedPartitionId) {
            return originalPartitioning
                    .getOriginalPartitionIds(reducedPartitioning, reducedPartitionId);
        }

        public boolean isPartitionedByValue(final int f) {
            // A field is partitioned by value only if it was kept in the reduction and the
            // original partitions by its value.
            return selectedFieldIdentityMap.containsKey(f)
                    && originalPartitioning.isPartitionedByValue(f);
        }

        /**
         * Iterates over partitions to find discrepancies about partitions numa nodes.
         *
         * @param numPools                        expected number of numa pools
         * @param originalPartitioningNumaSelector selector of the numa node of each original partition
         * @param reducedPartitioningNumaNodes    numa node of each reduced partition
         * @param original                        name of original partitioning
         * @param reduced                         name of reduced partitioning
         * @param stringBuilder                   buffer for explanation string
         */
        public void appendNuma(
                final int numPools,
                final INumaNodeSelector originalPartitioningNumaSelector,
                final TIntIntMap reducedPartitioningNumaNodes,
                final String original,
                final String reduced,
                final StringBuilder stringBuilder
        ) {

            // Collects the pools that reduced partitions actually land on, for the coverage
            // warning at the end.
            final TIntSet childPools = new TIntHashSet();

            final TableBuilder tb = new TableBuilder();

            // A one-element array, because a lambda can only capture effectively final locals but
            // the flag must change inside it.
            final boolean[] perfect = {true};
            reducedPartitioningNumaNodes.forEachEntry((childId, childNumaNode) -> {
                // Map the numa node to one of the pools
                final int childPool = childNumaNode % numPools;
                childPools.add(childPool);
                // Iterate on the parent partition to check that they belong to the same pool.
                final TIntSet parentIds = getOriginalPartitionId(childId);
                parentIds.forEach(parentId -> {
                    final int parentPool = originalPartitioningNumaSelector.getNumaNode(parentId) % numPools;
                    if (parentPool != childPool) {
                        // The table and its header are started only at the first mismatch, so a
                        // perfect layout produces no table.
                        if (perfect[0]) {
                            tb.startTable(new int[]{30, 30, 30, 30});
                            tb.addCells(
                                    ITableBuilder.Orientation.CENTER,
                                    original + " Id", original + " pool", reduced + " Id", reduced + " pool");
                            tb.addLineSeparator();
                        }
                        perfect[0] = false;
                        tb.addCells(
                                ITableBuilder.Orientation.RIGHT,
                                parentId, parentPool, childId, childPool);
                    }
                    // Returning true keeps the Trove iteration going. Returning false would stop
                    // it after the first entry.
                    return true;
                });
                return true;
            });
            if (perfect[0]) {
                stringBuilder.append("All partitions of ")
                        .append(reduced)
                        .append(" are located on the same Numa Node as the")
                        .append(" corresponding partition of ")
                        .append(original);
            } else {
                stringBuilder.append("Some partitions of the ")
                        .append(reduced)
                        .append(" are NOT located on the same NUMA ")
                        .append("Node as the corresponding partition of ")
                        .append(original);
                tb.endTableAndAppend(stringBuilder);
            }

            // Fewer distinct pools than numPools means some pools host no reduced partition.
            if (childPools.size() != numPools) {
                stringBuilder
                        .append("WARNING: Not all of the available pools are used for ")
                        .append(reduced)
                        .append(". Available: ")
                        .append(numPools)
                        .append(" pools, used: ")
                        .append(childPools);
            }
        }

    }

}
