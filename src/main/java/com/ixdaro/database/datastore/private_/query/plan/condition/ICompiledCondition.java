package com.ixdaro.database.datastore.private_.query.plan.condition;

import java.util.Map;

/**
 * Compiled form of a condition, from which one evaluator is created per partition through
 * createInstance.
 */
public interface ICompiledCondition {

	/**
	 * Given an instance context (a map containing the values applied to this condition for this
	 * instance), creates the {@link ICompiledConditionInstance} object corresponding to this
	 * compiled condition and it's dynamic operands.
	 * 
	 * @param partitionId  The id of the partition the instance is created for.
	 * @param context  The instance context, usually the query parameters.
	 * @return The {@link ICompiledConditionInstance}.
	 */
	ICompiledConditionInstance createInstance(int partitionId, Map<String, Object> context);

	/**
	 * Lookup all dictionary operands of the condition and prepare the dictionaries for this state
	 * of the table.
	 * 
	 * @param context  The instance context, usually the query parameters.
	 */
	void prepareDictionaries(Map<String, Object> context);

}
