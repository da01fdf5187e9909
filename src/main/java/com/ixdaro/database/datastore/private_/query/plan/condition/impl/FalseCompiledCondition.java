/*
 * Compiled condition that rejects every record. createInstance ignores its partition and
 * parameters and returns one shared instance. That instance's evaluate returns false and its
 * willNeverMatch returns true, so it reports in advance that no record passes. prepareDictionaries
 * has nothing to prefetch.
 */
package com.ixdaro.database.datastore.private_.query.plan.condition.impl;

import com.ixdaro.database.datastore.private_.query.plan.condition.ICompiledCondition;
import com.ixdaro.database.datastore.private_.query.plan.condition.ICompiledConditionInstance;
import com.ixdaro.tech.records.api.IRecordReader;

import java.util.Map;

/**
 * Condition that always evaluates to false.
 * Its instances report that they will never match.
 */
public class FalseCompiledCondition implements ICompiledCondition {

	@Override
	public void prepareDictionaries(Map<String, Object> parameters) {}

	@Override
	public ICompiledConditionInstance createInstance(int partitionId, Map<String, Object> parameters) {
		return FalseCompiledConditionInstance.INSTANCE;
	}

	public static class FalseCompiledConditionInstance implements ICompiledConditionInstance {
		/**
		 * One shared instance is enough because it holds no state, and the private constructor
		 * keeps it the only one.
		 */
		public static final ICompiledConditionInstance INSTANCE = new FalseCompiledConditionInstance();

		private FalseCompiledConditionInstance() {
		}

		@Override
		public boolean evaluate(final IRecordReader r) {
			return false;
		}

		@Override
		public boolean willNeverMatch() {
			return true;
		}
	}
}
