package com.ixdaro.database.datastore.private_.query.impl;

import com.ixdaro.database.datastore.private_.query.plan.condition.ICompiledCondition;
import com.ixdaro.database.datastore.private_.query.plan.condition.ICompiledConditionInstance;
import com.ixdaro.database.datastore.private_.query.plan.condition.IOperand;
import com.ixdaro.database.datastore.private_.query.plan.condition.impl.FalseCompiledCondition;
import com.ixdaro.database.internal.condition.ImplementationCode;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.core.api.ordering.IComparator;
import com.ixdaro.tech.core.private_.ordering.NaturalOrderComparator;
import com.ixdaro.tech.dictionaries.api.IDictionary;
import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;
import com.ixdaro.tech.records.api.IRecordReader;

import java.util.Map;
import java.util.function.IntPredicate;

/**
 * Implementation of {@link ICompiledCondition} for comparison {@link ImplementationCode}
 * i.e. one of {@link ImplementationCode#EQ}, {@link ImplementationCode#L},
 * {@link ImplementationCode#LE}, {@link ImplementationCode#G} or {@link ImplementationCode#GE}.
 *
 */
public class ComparisonCompiledCondition implements ICompiledCondition {

    /** Index of the compared field. */
    protected final int fieldIndex;

    /** Type of the compared field. */
    protected final int fieldType;

    /** {@link ImplementationCode} representing the comparison. */
    protected final ImplementationCode implementationCode;

    /** The dictionary of the compared field. Might be null if not dictionarized. */
    protected final IDictionary<Object> fieldDictionary;

    /** Evaluator for the operand of the comparison. */
    protected final IOperand valueExtractor;

    /**
     * Constructor.
     *
     * @param fieldIndex of the compared field
     * @param fieldType of the compared field
     * @param implementationCode representing the comparison
     * @param operand of the comparison
     * @param fieldDictionary of the compared field. Might be null if not dictionarized.
     */
    public ComparisonCompiledCondition(
        final int fieldIndex,
        final int fieldType,
        final ImplementationCode implementationCode,
        final IOperand operand,
        final IDictionary<Object> fieldDictionary
    ) {
        this.fieldIndex = fieldIndex;
        this.fieldType = fieldType;
        this.implementationCode = implementationCode;
        this.valueExtractor = operand;
        this.fieldDictionary = fieldDictionary;

        // The operand must have at most one value
        assert operand.hasAtMostOneValue();
    }

    @Override
    public void prepareDictionaries(final Map<String, Object> parameters) {
        // Only the first operand value is used, so the operand must hold exactly one value; the
        // dictionary must be non-null and writable for the cast.
        final Object value = this.valueExtractor.getValue(parameters).iterator().next();
        // We'll map the value found even if this is a null value
        ((IWritableDictionary<Object>) this.fieldDictionary).map(value);
    }

    @Override
    public ICompiledConditionInstance createInstance(
        final int partitionId,
        final Map<String, Object> parameters
    ) {
        // As in prepareDictionaries, the first value is the operand and may be null.
        final Object operand = this.valueExtractor.getValue(parameters).iterator().next();
        // A non-null dictionary means the field stores dictionary positions as ints, so the
        // comparison has to work on those positions.
        if (this.fieldDictionary != null) {
            // Compile the condition based on the dictionary
            return this.compileConditionWithDictionary(operand);
        } else {
            // Compile the condition based on the type
            return this.compileConditionWithoutDictionary(operand);
        }
    }

    /**
     * Compile this instance of condition assuming that the compared field is dictionarized.
     *
     * @param operand that will be compared with the values in the dictionary.
     */
    private ICompiledConditionInstance compileConditionWithDictionary(final Object operand) {
        // Null operands are handled per operator here, before any comparator sees them.
        switch (this.implementationCode) {
            case EQ:
                return this.compileEqualConditionWithDictionary(operand);
            case LE:
            case GE:
                if (operand == null) {
                    // A null operand only matches null values
                    return this.compileEqualConditionWithDictionary(operand);
                }
                // Ordering comparisons read each value back from the dictionary and compare it
                // with the operand, so every evaluation costs one dictionary lookup.
                return this.compileUndictionarizingNonNullCondition(operand);
            case L:
            case G:
                if (operand == null) {
                    // A strict comparison with a null operand will never match.
                    return FalseCompiledCondition.FalseCompiledConditionInstance.INSTANCE;
                }
                return this.compileUndictionarizingNonNullCondition(operand);
            default:
                throw new IllegalStateException("Unsupported condition: " + this.implementationCode);
        }
    }

    /**
     * Compiles this instance as an equal condition with a dictionarized field.
     *
     * @param operand to compare with
     *
     * @return the compiled condition
     */
    private ICompiledConditionInstance compileEqualConditionWithDictionary(final Object operand) {
        // A position of -1 means the operand is absent from the dictionary, so no record can hold
        // it and the condition is always false.
        final int position = this.fieldDictionary.getPosition(operand);
        if (position == -1) {
            return FalseCompiledCondition.FalseCompiledConditionInstance.INSTANCE;
        }
        // Equality compares stored positions directly, with no dictionary lookup per record.
        return new IntEqualCompiledConditionInstance(position, fieldIndex);
    }

    /**
     * Compiles this instance as a comparison condition with a dictionarized field and a non-null operand.
     * Undictionarize values to compare them with the operand.
     *
     * @param operand to compare with
     *
     * @return the compiled condition
     */
    private ICompiledConditionInstance compileUndictionarizingNonNullCondition(final Object operand) {
        final UndictionarizeComparisonCompiledConditionInstance condition = new UndictionarizeComparisonCompiledConditionInstance(operand,
                this.fieldDictionary,
                this.fieldIndex,
                this.getComparisonMatcher());
        // If null has a position in the dictionary, records holding it are excluded before
        // comparing, so the comparator never receives a null value.
        final int dictionarizedNullValue = this.fieldDictionary.getPosition(null);
        // A negative position means null is not in the dictionary, so no record holds it and no
        // wrapper is needed.
        if (dictionarizedNullValue < 0) {
            return condition;
        } else {
            return new SkipDictionarizedNullWrappingCondition(this.fieldIndex, dictionarizedNullValue, condition);
        }
    }

    /**
     * Return the {@link ComparisonResultMatcher} associated to the condition's {@link ImplementationCode}.
     *
     * @return the {@link ComparisonResultMatcher}
     */
    private ComparisonResultMatcher getComparisonMatcher() {
        // Maps each operator to the comparison signs it accepts; an operator outside the five
        // throws.
        switch (this.implementationCode) {
            case EQ:
                return ComparisonResultMatcher.EQUAL;
            case LE:
                return ComparisonResultMatcher.LESS_OR_EQUAL;
            case GE:
                return ComparisonResultMatcher.GREATER_OR_EQUAL;
            case L:
                return ComparisonResultMatcher.LESS;
            case G:
                return ComparisonResultMatcher.GREATER;
            default:
                throw new IllegalStateException("Unsupported operator: " + this.implementationCode);
        }
    }

    /**
     * Compile this instance of condition assuming that the compared field is not dictionarized.
     *
     * @param operand that will be compared with the values in the field
     */
    private ICompiledConditionInstance compileConditionWithoutDictionary(final Object operand) {
        // A null operand cannot be cast to a primitive type, so it is handled separately from the
        // typed comparisons.
        if (operand == null) {
            return this.compileNullConditionWithoutDictionary();
        }
        // Compare according to the physical type of the field
        final AComparisonCompiledConditionInstance conditionOnType = this.compileConditionForPhysicalType(operand);
        // On a nullable field, null values are rejected before the typed comparison, so they never
        // match a non-null operand under any operator.
        if (Types.isNullable(this.fieldType)) {
            // The field is nullable, skip null values
            return new SkipNullWrappingCondition(this.fieldIndex, conditionOnType);
        }
        return conditionOnType;
    }

    /**
     * Compile this instance of condition, assuming that the operand is null and that the
     * compared field is not dictionarized.
     *
     * @return a condition instance if the operator is valid or throw an exception
     */
    private ICompiledConditionInstance compileNullConditionWithoutDictionary() {
        switch (this.implementationCode) {
            case EQ:
            case LE:
            case GE:
                // Those condition can match null values so the condition instance is implemented in a different class
                return new NullCompiledConditionInstance(this.fieldIndex);
            case L:
            case G:
                // Those condition do not match null values, so filter them directly when compiling the condition
                return FalseCompiledCondition.FalseCompiledConditionInstance.INSTANCE;
            default:
                // Only EQ, L, LE, G and GE are handled, so any other code throws.
                throw new IllegalStateException("Not reachable for condition of code " + this.implementationCode);
        }
    }

    /**
     * Compiles this condition with the correct cast according to the physical type of the field.
     *
     * @param operand to compare
     */
    private AComparisonCompiledConditionInstance compileConditionForPhysicalType(final Object operand) {
        final ComparisonResultMatcher comparisonMatcher = this.getComparisonMatcher();
        // The physical type selects both the typed reader and the operand cast; a type not listed
        // throws UnsupportedOperationException.
        switch (Types.getPhysicalType(this.fieldType)) {
            case 0:
                return new BooleanComparisonCompiledConditionInstance(this.fieldIndex,
                        comparisonMatcher,
                        OperandCaster.castBoolean(operand));
            case 48:
                return new IntComparisonCompiledConditionInstance(this.fieldIndex,
                        comparisonMatcher,
                        OperandCaster.castInt(operand));
            case 64:
                return new LongComparisonCompiledConditionInstance(this.fieldIndex,
                        comparisonMatcher,
                        OperandCaster.castLong(operand));
            case 80:
                return new FloatComparisonCompiledConditionInstance(this.fieldIndex,
                        comparisonMatcher,
                        OperandCaster.castFloat(operand));
            case 96:
                return new DoubleComparisonCompiledConditionInstance(this.fieldIndex,
                        comparisonMatcher,
                        OperandCaster.castDouble(operand));
            case 128:
                // The operand is kept uncast and compared with the field value in natural order.
                return new ObjectComparisonCompiledConditionInstance(this.fieldIndex,
                        comparisonMatcher,
                        operand);
            case 144:
                // String fields are compared as objects, with the operand cast to a string
                return new ObjectComparisonCompiledConditionInstance(this.fieldIndex,
                        comparisonMatcher,
                        OperandCaster.castString(operand));
            default:
                throw new UnsupportedOperationException("Unsupported type: " + this.fieldType);
        }
    }

    /**
     * Abstract class for implementation of comparison conditions.
     * <br/><br/>
     * The evaluation is made by performing a comparison between a field in the table and the condition's operand and
     * test the result of this comparison.
     *
     */
    protected abstract static class AComparisonCompiledConditionInstance implements ICompiledConditionInstance {

        /** The test of the comparison result. */
        protected final ComparisonResultMatcher comparisonMatcher;

        /** Index of the compared field. */
        protected final int fieldIndex;

        /**
         * Constructor.
         * @param fieldIndex Index of the compared field
         * @param comparisonMatcher the matcher to apply
         */
        protected AComparisonCompiledConditionInstance(
            final int fieldIndex,
            final ComparisonResultMatcher comparisonMatcher
        ) {
            this.comparisonMatcher = comparisonMatcher;
            this.fieldIndex = fieldIndex;
        }

        /**
         * Compares the field of the record being evaluated with the condition operand.
         *
         * @param r the record being evaluated
         * @return the result of the comparison that will be tested.
         */
        protected abstract int compare(IRecordReader r);

        @Override
        public boolean evaluate(final IRecordReader r) {
            // Only the sign of the comparison is used by the matcher, so any negative or positive
            // magnitude is accepted.
            final int comparison = this.compare(r);

            return this.comparisonMatcher.test(comparison);
        }

        @Override
        public boolean willNeverMatch() {
            // Instances never report themselves as empty; cases that cannot match are compiled to
            // FalseCompiledConditionInstance instead.
            return false;
        }
    }

    /**
     * Compares an object field with the operand in natural order, using one comparator per
     * instance.
     */
    protected static class ObjectComparisonCompiledConditionInstance extends AComparisonCompiledConditionInstance {

        /** The operand. */
        protected final Object operand;
        /** The comparator to use. */
        protected final IComparator<Object> comparator;

        /**
         * Constructor.
         *
         * @param fieldIndex Index of the compared field
         * @param comparisonMatcher the matcher to apply
         * @param operand the value to compare the field with
         */
        public ObjectComparisonCompiledConditionInstance(
                final int fieldIndex,
                final ComparisonResultMatcher comparisonMatcher,
                final Object operand) {
            super(fieldIndex, comparisonMatcher);
            this.operand = operand;
            this.comparator = new NaturalOrderComparator();
        }

        @Override
        protected int compare(final IRecordReader r) {
            // Nulls are removed by the wrapper on nullable fields before this read, so the
            // comparator gets non-null field values there.
            return this.comparator.compare(r.read(this.fieldIndex), this.operand);
        }
    }

    /**
     * Implementation of a comparison condition for int field.
     */
    protected static class IntComparisonCompiledConditionInstance extends AComparisonCompiledConditionInstance {

        /** The operand. */
        protected final int operand;

        public IntComparisonCompiledConditionInstance(
                final int fieldIndex,
                final ComparisonResultMatcher comparisonMatcher,
                final int operand) {
            super(fieldIndex, comparisonMatcher);
            this.operand = operand;
        }

        @Override
        protected int compare(final IRecordReader r) {
            return Integer.compare(r.readInt(this.fieldIndex), this.operand);
        }
    }

    /**
     * Implementation of a comparison condition for long field.
     */
    protected static class LongComparisonCompiledConditionInstance extends AComparisonCompiledConditionInstance {

        /** The operand. */
        protected final long operand;

        public LongComparisonCompiledConditionInstance(
                final int fieldIndex,
                final ComparisonResultMatcher comparisonMatcher,
                final long operand) {
            super(fieldIndex, comparisonMatcher);
            this.operand = operand;
        }

        @Override
        protected int compare(final IRecordReader r) {
            return Long.compare(r.readLong(this.fieldIndex), this.operand);
        }
    }

    /**
     * Implementation of a comparison condition for boolean field.
     */
    protected static class BooleanComparisonCompiledConditionInstance extends AComparisonCompiledConditionInstance {

        /** The operand. */
        protected final boolean operand;

        public BooleanComparisonCompiledConditionInstance(
                final int fieldIndex,
                final ComparisonResultMatcher comparisonMatcher,
                final boolean operand) {
            super(fieldIndex, comparisonMatcher);
            this.operand = operand;
        }

        @Override
        protected int compare(final IRecordReader r) {
            // Boolean.compare orders false before true, so G against false matches only true.
            return Boolean.compare(r.readBoolean(this.fieldIndex), this.operand);
        }
    }

    /**
     * Implementation of a comparison condition for float field.
     */
    protected static class FloatComparisonCompiledConditionInstance extends AComparisonCompiledConditionInstance {

        /** The operand. */
        protected final float operand;

        public FloatComparisonCompiledConditionInstance(
                final int fieldIndex,
                final ComparisonResultMatcher comparisonMatcher,
                final float operand) {
            super(fieldIndex, comparisonMatcher);
            this.operand = operand;
        }

        @Override
        protected int compare(final IRecordReader r) {
            // Float.compare orders NaN above every value and -0.0 below 0.0, so EQ with 0.0 does
            // not match -0.0, and NaN equals NaN.
            return Float.compare(r.readFloat(this.fieldIndex), this.operand);
        }
    }

    /**
     * Implementation of a comparison condition for double field.
     */
    protected static class DoubleComparisonCompiledConditionInstance extends AComparisonCompiledConditionInstance {

        /** The operand. */
        protected final double operand;

        public DoubleComparisonCompiledConditionInstance(
                final int fieldIndex,
                final ComparisonResultMatcher comparisonMatcher,
                final double operand) {
            super(fieldIndex, comparisonMatcher);
            this.operand = operand;
        }

        @Override
        protected int compare(final IRecordReader r) {
            // Double.compare follows the same rules as Float.compare: NaN equals NaN and sorts
            // highest, and -0.0 sorts below 0.0.
            return Double.compare(r.readDouble(this.fieldIndex), this.operand);
        }
    }

    /**
     * Wraps a {@link ICompiledConditionInstance} for a nullable field and skip
     * null values.
     */
    protected static class SkipNullWrappingCondition implements ICompiledConditionInstance {

        /** The underlying field index. */
        private final int fieldIndex;
        /** The wrapped condition instance. */
        private final ICompiledConditionInstance wrappedCondition;

        /**
         * Constructor.
         *
         * @param fieldIndex of the nullable field to read
         * @param wrappedCondition the wrapped condition
         */
        public SkipNullWrappingCondition(
            final int fieldIndex,
            final ICompiledConditionInstance wrappedCondition
        ) {
            this.fieldIndex = fieldIndex;
            this.wrappedCondition = wrappedCondition;
        }

        @Override
        public boolean evaluate(final IRecordReader reader) {
            // The null check comes first, so the wrapped condition never reads a null slot.
            if (reader.isNull(this.fieldIndex)) {
                // Skip null values for nullable fields
                return false;
            }
            return this.wrappedCondition.evaluate(reader);
        }

        @Override
        public boolean willNeverMatch() {
            return false;
        }
    }

    /**
     * Wraps a {@link ICompiledConditionInstance} for a dictionarized field, and skip
     * null values.
     */
    protected static class SkipDictionarizedNullWrappingCondition implements ICompiledConditionInstance {

        /** The underlying field index. */
        private final int fieldIndex;
        /** The position of null value in the dictionary. */
        private final int dictionarizedNullValue;
        /** The wrapped condition instance. */
        private final ICompiledConditionInstance wrappedCondition;

        /**
         * Constructor.
         *
         * @param fieldIndex of the nullable field to read
         * @param dictionarizedNullValue the dictionarized value for null values
         * @param wrappedCondition the wrapped condition
         */
        public SkipDictionarizedNullWrappingCondition(
            final int fieldIndex,
            final int dictionarizedNullValue,
            final ICompiledConditionInstance wrappedCondition
        ) {
            this.fieldIndex = fieldIndex;
            this.dictionarizedNullValue = dictionarizedNullValue;
            this.wrappedCondition = wrappedCondition;
        }

        @Override
        public boolean evaluate(final IRecordReader reader) {
            final int dictionarizedValue = reader.readInt(this.fieldIndex);
            // Positions are compared before any lookup, so null records are rejected without
            // consulting the dictionary.
            if (dictionarizedValue == this.dictionarizedNullValue) {
                // Skip null values for nullable fields
                return false;
            }
            return this.wrappedCondition.evaluate(reader);
        }

        @Override
        public boolean willNeverMatch() {
            return false;
        }
    }

    /**
     * Compares the dictionarized field of the record being evaluated with the condition operand.
     *
     * <p>
     * Uses the {@link NaturalOrderComparator}
     */
    protected static class UndictionarizeComparisonCompiledConditionInstance extends AComparisonCompiledConditionInstance {

        /** The operand. */
        protected final Object operand;
        /** The comparator to use. */
        protected final IComparator<Object> comparator;
        /** The dictionary used to undictionarize the field. */
        protected final IDictionary<Object> dic;

        public UndictionarizeComparisonCompiledConditionInstance(
                final Object operand,
                final IDictionary<Object> dic,
                final int fieldIndex,
                final ComparisonResultMatcher comparisonMatcher) {
            super(fieldIndex, comparisonMatcher);
            this.operand = operand;
            this.dic = dic;
            this.comparator = new NaturalOrderComparator();
        }

        @Override
        protected int compare(final IRecordReader r) {
            // Reads the stored position, looks up its value in the dictionary and compares that
            // value with the operand.
            return this.comparator.compare(this.dic.read(r.readInt(this.fieldIndex)), this.operand);
        }
    }

    /**
     * Implementation of an EQ condition for dictionarized fields.
     */
    protected static class IntEqualCompiledConditionInstance implements ICompiledConditionInstance {

        /** The value to compare with. */
        protected final int searched;
        /** Index of the compared field. */
        protected final int fieldIndex;

        /**
         * Constructor.
         *
         * @param searched the value to compare with.
         * @param fieldIndex the index of the compared field.
         */
        public IntEqualCompiledConditionInstance(final int searched, final int fieldIndex) {
            this.searched = searched;
            this.fieldIndex = fieldIndex;
        }

        @Override
        public boolean evaluate(final IRecordReader r) {
            // The searched value is a dictionary position, not the original value.
            return r.readInt(this.fieldIndex) == this.searched;
        }

        @Override
        public boolean willNeverMatch() {
            return false;
        }
    }

    /**
     * Matches comparison result according to a condition implementation code.
     */
    enum ComparisonResultMatcher implements IntPredicate {
        /** Matcher for {@link ImplementationCode#EQ} comparison. */
        EQUAL(0),
        /** Matcher for {@link ImplementationCode#G} comparison. */
        GREATER(1),
        /** Matcher for {@link ImplementationCode#GE} comparison. */
        GREATER_OR_EQUAL(0, 1),
        /** Matcher for {@link ImplementationCode#L} comparison. */
        LESS(-1),
        /** Matcher for {@link ImplementationCode#LE} comparison. */
        LESS_OR_EQUAL(-1, 0);

        /**
         * Indexed by signum plus one: 0 for less, 1 for equal, 2 for greater.
         */
        final boolean[] matching = new boolean[3];

        /**
         * Marks the slot of each accepted sign; for example, GREATER_OR_EQUAL(0, 1) sets slots 1
         * and 2.
         */
        ComparisonResultMatcher(final int... comparisonResults) {
            for (final int result: comparisonResults) {
                this.matching[getMatchPosition(result)] = true;
            }
        }

        private int getMatchPosition(final int comparisonResult) {
            // Signum folds any comparator result into -1, 0 or 1, so a result of -7 maps to slot 0
            // and 42 maps to slot 2.
            return Integer.signum(comparisonResult) + 1;
        }

        @Override
        public boolean test(final int comparisonResult) {
            // Any int result lands in a valid slot because signum keeps it within range 0 to 2.
            final int position = getMatchPosition(comparisonResult);
            return this.matching[position];
        }
    }
}
