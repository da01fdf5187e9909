/*
 * Tests whether a record's field value belongs to a set. createInstance resolves the operand
 * against the query parameters, and the instance's evaluate reads the raw field value and looks it
 * up in that set. An empty resolved set makes willNeverMatch return true.
 */
package com.ixdaro.database.datastore.private_.query.plan.condition.impl;

import com.ixdaro.database.datastore.private_.query.plan.condition.ICompiledCondition;
import com.ixdaro.database.datastore.private_.query.plan.condition.ICompiledConditionInstance;
import com.ixdaro.database.datastore.private_.query.plan.condition.IOperand;
import com.ixdaro.tech.records.api.IRecordReader;

import java.util.Map;
import java.util.Set;

/**
 * {@link ICompiledCondition} checking that a field value belongs to a set of values.
 */
public class InCompiledCondition implements ICompiledCondition {

	/**
	 * Value extractor for the operand.
	 */
	protected final IOperand valueExtractor;
	/**
	 * Id of the field the condition targets.
	 */
	protected final int fieldIndex;

	public InCompiledCondition(int fieldIndex, IOperand valueExtractor) {
		this.valueExtractor = valueExtractor;
		this.fieldIndex = fieldIndex;
	}

	@Override
	public void prepareDictionaries(Map<String, Object> parameters) {}

	@Override
	public ICompiledConditionInstance createInstance(final int partitionId, final Map<String, Object> parameters) {
		// The operand is resolved once per instance, so the parameters are not looked up again for
		// each record.
		return new InCompiledConditionInstance(valueExtractor.getValue(parameters), fieldIndex);
	}

	protected static class InCompiledConditionInstance implements ICompiledConditionInstance {
		protected final Set<Object> operand;

		protected final int fieldIndex;

		public InCompiledConditionInstance(Set<Object> operand, int fieldIndex) {
			this.operand = operand;
			this.fieldIndex = fieldIndex;
		}

		@Override
		public boolean evaluate(IRecordReader r) {
			// The raw field value is used with no dictionary decoding, and the set's contains
			// decides the match; for example, with the set {1, 2} a field value of 2 gives true.
			return this.operand.contains(r.read(fieldIndex));
		}

		@Override
		public boolean willNeverMatch() {
			// An empty set can contain nothing, so no record can match.
			return operand.isEmpty();
		}
	}
}
