package com.ixdaro.database.internal.condition;

import com.ixdaro.database.api.ICondition;
import com.ixdaro.database.api.schema.FieldPath;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * A base condition whose operand is a constant.
 */
@Getter
@EqualsAndHashCode(callSuper = true)
public class ConstantCondition extends BaseCondition implements IConstantCondition {

	/** The constant operand. */
	private final Object operand;

	/**
	 * Creates a constant condition.
	 *
	 * @param fieldPaths the fields read
	 * @param subConditions the sub-conditions
	 * @param operand the constant operand
	 * @param implementationCode the operation
	 */
	public ConstantCondition(
			final List<FieldPath> fieldPaths,
			final ICondition[] subConditions,
			final Object operand,
			final ImplementationCode implementationCode) {
		super(fieldPaths, subConditions, implementationCode);
		this.operand = operand;
	}

	@Override
	public boolean hasConstantOperand() {
		return true;
	}

	@Override
	protected String operandToString() {
		return valueToString(this.operand);
	}
}
