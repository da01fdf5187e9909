package com.ixdaro.database.internal.condition;

/**
 * A base condition whose operand is a constant value.
 */
public interface IConstantCondition extends IBaseCondition {

	/** @return the operand the field is compared with */
	Object getOperand();
}
