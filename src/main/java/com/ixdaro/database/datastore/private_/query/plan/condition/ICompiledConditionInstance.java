package com.ixdaro.database.datastore.private_.query.plan.condition;

import com.ixdaro.tech.records.api.IRecordReader;

/**
 * Evaluator for one partition, holding the operand values resolved from the instance context.
 */
public interface ICompiledConditionInstance {

	/**
	 * Does the record matches the condition ?.
	 * 
	 * @param record  The record to test.
	 * @return Whether the record matches.
	 */
	boolean evaluate(IRecordReader record);

	/**
	 * Know if the associated query has no chance to be matched, given its state.
	 * 
	 * @return Whether this condition will never match.
	 */
	boolean willNeverMatch();
}
