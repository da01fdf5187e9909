package com.ixdaro.database.internal.condition;

import com.ixdaro.database.api.ICondition;
import com.ixdaro.database.api.schema.FieldPath;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;

/**
 * Base implementation of {@link IBaseCondition}.
 */
@Getter
@EqualsAndHashCode
public abstract class BaseCondition implements IBaseCondition {

	/** The fields the condition reads. */
	@NonNull
	private final List<FieldPath> fieldPaths;

	/** The sub-conditions. */
	@NonNull
	private final List<ICondition> subConditions;

	/** The operation. */
	@NonNull
	private final ImplementationCode implementationCode;

	/**
	 * Creates a base condition.
	 *
	 * @param fieldPaths the fields the condition reads
	 * @param subConditions the sub-conditions
	 * @param implementationCode the operation
	 */
	protected BaseCondition(
			@NonNull final List<FieldPath> fieldPaths,
			@NonNull final ICondition[] subConditions,
			@NonNull final ImplementationCode implementationCode) {
		this.fieldPaths = List.copyOf(fieldPaths);
		this.subConditions = List.of(subConditions);
		this.implementationCode = implementationCode;
	}

	/** @return the text of the operand, for {@link #toString(boolean)} */
	protected abstract String operandToString();

	/**
	 * Describes the condition.
	 *
	 * @param detailed whether to write the sub-conditions in full
	 * @return the description
	 */
	public String toString(final boolean detailed) {
		if (!this.subConditions.isEmpty()) {
			final String children = this.subConditions.stream()
					.map(c -> detailed && c instanceof BaseCondition b ? b.toString(true) : String.valueOf(c))
					.collect(Collectors.joining(", "));
			return this.implementationCode + "(" + children + ")";
		}
		if (this.fieldPaths.isEmpty()) {
			return this.implementationCode.name();
		}
		return this.implementationCode + "(" + this.fieldPaths.stream().map(String::valueOf).collect(Collectors.joining(", "))
				+ ", " + operandToString() + ")";
	}

	@Override
	public String toString() {
		return toString(false);
	}

	/** @return a short text of an array operand */
	static String valueToString(final Object value) {
		return value instanceof Object[] array ? Arrays.toString(array) : String.valueOf(value);
	}
}
