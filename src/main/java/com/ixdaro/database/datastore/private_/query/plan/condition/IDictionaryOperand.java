package com.ixdaro.database.datastore.private_.query.plan.condition;

import gnu.trove.set.TIntSet;

import java.util.Map;

/**
 * Operand that can also be resolved to a set of dictionary positions rather than to values.
 */
public interface IDictionaryOperand extends IOperand {

	/**
	 * Returns the list of positions matching with a filter.
	 * 
	 * @param queryProperties  The query parameters.
	 * @return the list of positions matching with a filter.
	 */
	TIntSet getPositions(Map<String, Object> queryProperties);
}
