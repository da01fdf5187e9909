package com.ixdaro.database.api.conditions;

import com.ixdaro.database.api.ICondition;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.internal.condition.ConstantCondition;
import com.ixdaro.database.internal.condition.IBaseCondition;
import com.ixdaro.database.internal.condition.ImplementationCode;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Factory of the basic {@link ICondition conditions}: constants, comparisons of a field with a
 * value, and their combinations.
 */
public final class BaseConditions {

	/** The sub-conditions of a condition that has none. */
	public static final ICondition[] NO_SC = new ICondition[0];

	/** The operand of a condition that compares nothing itself (logical and constant conditions). */
	public static final Object NO_OP = new Object() {
		@Override
		public String toString() {
			return "NO_OP";
		}
	};

	/** The condition that always holds. */
	public static final ICondition TRUE = new ConstantCondition(List.of(), NO_SC, NO_OP, ImplementationCode.TRUE);

	/** The condition that never holds. */
	public static final ICondition FALSE = new ConstantCondition(List.of(), NO_SC, NO_OP, ImplementationCode.FALSE);

	private BaseConditions() {}

	/**
	 * The condition holding when all the given conditions hold.
	 *
	 * @param conditions the conditions
	 * @return the conjunction
	 */
	public static ICondition and(final ICondition... conditions) {
		return logical(ImplementationCode.AND, conditions);
	}

	/**
	 * The condition holding when all the given conditions hold.
	 *
	 * @param conditions the conditions
	 * @return the conjunction
	 */
	public static ICondition and(final Collection<? extends ICondition> conditions) {
		return and(conditions.toArray(ICondition[]::new));
	}

	/**
	 * The condition holding when at least one of the given conditions holds.
	 *
	 * @param conditions the conditions
	 * @return the disjunction
	 */
	public static ICondition or(final ICondition... conditions) {
		return logical(ImplementationCode.OR, conditions);
	}

	/**
	 * The condition holding when at least one of the given conditions holds.
	 *
	 * @param conditions the conditions
	 * @return the disjunction
	 */
	public static ICondition or(final Collection<? extends ICondition> conditions) {
		return or(conditions.toArray(ICondition[]::new));
	}

	/**
	 * The condition holding when the given condition does not.
	 *
	 * @param condition the condition to negate
	 * @return the negation
	 */
	public static ICondition not(final ICondition condition) {
		return logical(ImplementationCode.NOT, condition);
	}

	/**
	 * The field equals the value; with a {@code null} value, the field is null.
	 *
	 * @param field the field
	 * @param value the value
	 * @return the condition
	 */
	public static ICondition equal(final FieldPath field, final Object value) {
		return leaf(field, value, ImplementationCode.EQ);
	}

	/**
	 * The field is null.
	 *
	 * @param field the field
	 * @return the condition
	 */
	public static ICondition isNull(final FieldPath field) {
		return equal(field, null);
	}

	/**
	 * The field is one of the values.
	 *
	 * @param field the field
	 * @param values the accepted values
	 * @return the condition
	 */
	public static ICondition in(final FieldPath field, final Object... values) {
		// The set keeps a null value, so IN can also test for null.
		return leaf(field, Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(values))), ImplementationCode.IN);
	}

	/**
	 * The field is greater than the value.
	 *
	 * @param field the field
	 * @param value the bound
	 * @return the condition
	 */
	public static ICondition greater(final FieldPath field, final Object value) {
		return leaf(field, value, ImplementationCode.G);
	}

	/**
	 * The field is greater than or equal to the value.
	 *
	 * @param field the field
	 * @param value the bound
	 * @return the condition
	 */
	public static ICondition greaterOrEqual(final FieldPath field, final Object value) {
		return leaf(field, value, ImplementationCode.GE);
	}

	/**
	 * The field is lower than or equal to the value.
	 *
	 * @param field the field
	 * @param value the bound
	 * @return the condition
	 */
	public static ICondition lessOrEqual(final FieldPath field, final Object value) {
		return leaf(field, value, ImplementationCode.LE);
	}

	/**
	 * @param condition a condition
	 * @return whether it is the constant true condition
	 */
	public static boolean isTrueCondition(final ICondition condition) {
		return hasCode(condition, ImplementationCode.TRUE);
	}

	/**
	 * @param condition a condition
	 * @return whether it is the constant false condition
	 */
	public static boolean isFalseCondition(final ICondition condition) {
		return hasCode(condition, ImplementationCode.FALSE);
	}

	private static boolean hasCode(final ICondition condition, final ImplementationCode code) {
		return condition instanceof IBaseCondition base && base.getImplementationCode() == code;
	}

	private static ICondition leaf(final FieldPath field, final Object operand, final ImplementationCode code) {
		return new ConstantCondition(List.of(field), NO_SC, operand, code);
	}

	private static ICondition logical(final ImplementationCode code, final ICondition... conditions) {
		// The fields of a logical condition are those of its operands, each once, in order.
		final List<FieldPath> fields = Arrays.stream(conditions)
				.flatMap(c -> c.getFieldPaths().stream())
				.distinct()
				.toList();
		return new ConstantCondition(fields, conditions.clone(), NO_OP, code);
	}
}
