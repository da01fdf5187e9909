package com.ixdaro.database.datastore.private_.query.plan.condition;

import java.util.Map;
import java.util.Set;

public interface IOperand {

	/**
	 * Knows if this operand can match, given the query parameters.
	 * 
	 * @param queryProperties  The query parameters.
	 * @return whether this operand can match.
	 */
	boolean canMatch(Map<String, Object> queryProperties);

	/**
	 * AAndOperand relies on this to report that an intersection has at most one value when either
	 * side does.
	 */
	boolean hasAtMostOneValue();

	/**
	 * Get the value of the operand.
	 * 
	 * @param values  The query parameters.
	 * @return the value of the operand.
	 */
	Set<Object> getValue(Map<String, Object> values);
}
