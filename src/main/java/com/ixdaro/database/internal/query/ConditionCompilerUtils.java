package com.ixdaro.database.internal.query;

import com.ixdaro.database.api.ICondition;
import com.ixdaro.database.api.schema.IDataTableField;
import com.ixdaro.database.internal.condition.IBaseCondition;
import com.ixdaro.database.internal.condition.IDynamicCondition;
import com.ixdaro.tech.chunks.api.types.ContentType;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import lombok.NonNull;

/**
 * Utilities methods for condition compilers.
 */
public final class ConditionCompilerUtils {

	/**
	 * Content types accepted by a contains condition. Also listed in the rejection message.
	 */
	public static final Set<ContentType> CONTAINS_SUPPORTED_TYPES = Set.of(ContentType.STRING, ContentType.LONG,
			ContentType.INTEGER);

	private ConditionCompilerUtils() {
	}

	/**
	 * Transform an object into a collection.
	 */
	public static Collection<?> ensureInOperandIsCollection(final Object operand) {
		if (!(operand instanceof Collection)) {
			throw new IxdaRoRuntimeException("Can only apply IN filter on Collection but received " + operand.getClass() + ".");
		}
		// Returns the operand itself, not a copy.
		return (Collection<?>) operand;
	}

	/**
	 * Ensures that a {@link ICondition} has a specific number of fields.
	 *
	 * @param condition      the condition on which to check the number of fields
	 * @param expectedLength the expected number of fields
	 * @throws IllegalArgumentException if the number of fields does not match
	 */
	public static void ensureFieldsSize(final ICondition condition, final int expectedLength) {
		if (condition.getFieldPaths().size() != expectedLength) {
			throw new IllegalArgumentException(
					"Condition must have " + expectedLength + " fields but has "
							+ condition.getFieldPaths().size() + ".");
		}
	}

	/**
	 * Ensures that an {@link IBaseCondition} has a specific number of sub-conditions.
	 *
	 * @param condition      the condition on which to check the number of sub-conditions
	 * @param expectedLength the expected number of sub-conditions
	 * @throws IllegalArgumentException if the number of sub-conditions does not match
	 */
	public static void ensureSubConditionsSize(final IBaseCondition condition, final int expectedLength) {
		if (condition.getSubConditions().size() != expectedLength) {
			throw new IllegalArgumentException(
					"Condition must have " + expectedLength
							+ " sub conditions but has "
							+ condition.getSubConditions().size() + ".");
		}
	}

	/**
	 * For a nullable field, true when the operand holds a null. For a non-nullable field, true
	 * when it holds the type's default value. Example: a non-nullable field with default 0 and
	 * operand {0, 5} gives true.
	 */
	public static boolean needNullCheck(final IDataTableField field, final Collection<?> operand) {
		final boolean nullAndNullable = field.getType().isNullable() && operand.stream().anyMatch(Objects::isNull);
		final boolean defaultAndNonNullable = !field.getType().isNullable() && operand.contains(field.getType().getDefaultValue());
		return nullAndNullable || defaultAndNonNullable;
	}

	/**
	 * Single-value form: always false for nullable fields. Lombok makes a null operand throw
	 * NullPointerException.
	 */
	public static boolean needNullCheck(final IDataTableField field, @NonNull final Object operand) {
		return !field.getType().isNullable() && field.getType().getDefaultValue().equals(operand);
	}
	/**
	 * Extra parameters are ignored. Every missing name is reported in the order the condition tree
	 * yields it.
	 */
	public static void validatePreparedQueriesNamedParameters(ICondition condition, Map<String, Object> parameters) {
		final Set<String> conditionNamedParameters = ConditionCompilerUtils.getNamedParametersSet(condition);
		if (!parameters.keySet().containsAll(conditionNamedParameters)) {
			final List<String> missingParameters = conditionNamedParameters.stream()
					.filter(parameterName -> !parameters.containsKey(parameterName))
					.toList();
			throw new IllegalArgumentException(
					"Missing required parameters to execute the query (" +
							condition + "). Missing parameter(s) : " +
							missingParameters + "."
			);
		}
	}

	/**
	 * Builds the exception without throwing it, so the caller must throw it.
	 */
	public static UnsupportedOperationException getContainsConditionNotAllowed(String fieldName, ContentType fieldContentType) {
		return new UnsupportedOperationException("'Contains' condition is not allowed for the field " + fieldName +
				" of type " + fieldContentType + ". " +
				"'Contains' condition is only allowed for fields with type in " + CONTAINS_SUPPORTED_TYPES + ".");
	}

	/**
	 * Keeps the first-seen order of the set, with duplicates already removed.
	 */
	public static List<String> getNamedParametersList(final ICondition condition) {
		return getNamedParametersSet(condition).stream().toList();
	}

	public static Set<String> getNamedParametersSet(final ICondition condition) {
		final Set<String> result = new LinkedHashSet<>();
		getNamedParametersSet(result, condition);
		return result;
	}

	/**
	 * Depth first: sub-condition parameters come before the condition's own. Conditions that are
	 * not IBaseCondition contribute nothing, even if dynamic.
	 */
	private static void getNamedParametersSet(final Set<String> currentSet, final ICondition condition) {
		if (condition instanceof IBaseCondition baseCondition) {
			for (final ICondition subCondition : baseCondition.getSubConditions()) {
				getNamedParametersSet(currentSet, subCondition);
			}
			if (condition instanceof IDynamicCondition dynamicCondition) {
				currentSet.add(dynamicCondition.getParameterName());
			}
		}
	}
}
