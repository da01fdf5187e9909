package com.ixdaro.database.internal.condition;

/**
 * A base condition whose operand is a parameter given when the query runs.
 */
public interface IDynamicCondition extends IBaseCondition {

	/** @return the name of the parameter holding the operand */
	String getParameterName();
}
