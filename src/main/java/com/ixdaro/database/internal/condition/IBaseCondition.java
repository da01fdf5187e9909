package com.ixdaro.database.internal.condition;

import com.ixdaro.database.api.ICondition;

import java.util.List;

/**
 * A condition made of an {@link ImplementationCode operation}, its fields and its sub-conditions.
 */
public interface IBaseCondition extends ICondition {

	/** @return the operation of the condition */
	ImplementationCode getImplementationCode();

	/** @return the sub-conditions (empty for a leaf) */
	List<ICondition> getSubConditions();

	/**
	 * @return {@code true} when the operand is a constant ({@link IConstantCondition}),
	 *     {@code false} when it is a named parameter ({@link IDynamicCondition})
	 */
	boolean hasConstantOperand();
}
