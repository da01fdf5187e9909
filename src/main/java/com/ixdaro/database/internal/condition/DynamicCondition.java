package com.ixdaro.database.internal.condition;

import com.ixdaro.database.api.conditions.BaseConditions;
import com.ixdaro.database.api.schema.FieldPath;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;

/**
 * A base condition whose operand is a named parameter, given when the query runs.
 */
@Getter
@EqualsAndHashCode(callSuper = true)
public class DynamicCondition extends BaseCondition implements IDynamicCondition {

	/** The name of the parameter. */
	@NonNull
	private final String parameterName;

	/**
	 * Creates a dynamic condition.
	 *
	 * @param fieldPaths the fields read
	 * @param implementationCode the operation
	 * @param parameterName the name of the parameter
	 */
	public DynamicCondition(
			final List<FieldPath> fieldPaths,
			final ImplementationCode implementationCode,
			@NonNull final String parameterName) {
		super(fieldPaths, BaseConditions.NO_SC, implementationCode);
		this.parameterName = parameterName;
	}

	@Override
	public boolean hasConstantOperand() {
		return false;
	}

	@Override
	protected String operandToString() {
		return "$" + this.parameterName;
	}
}
