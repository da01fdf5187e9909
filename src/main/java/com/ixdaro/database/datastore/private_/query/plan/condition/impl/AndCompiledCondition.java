/*
 * Conjunction of compiled conditions. The parent class builds one instance per child, and the
 * nested instance class combines them, so a record matches only when every child matches.
 */
package com.ixdaro.database.datastore.private_.query.plan.condition.impl;

import com.ixdaro.database.datastore.private_.query.plan.condition.ICompiledCondition;
import com.ixdaro.database.datastore.private_.query.plan.condition.ICompiledConditionInstance;
import com.ixdaro.tech.records.api.IRecordReader;

public class AndCompiledCondition extends AParentCompiledCondition {

    public AndCompiledCondition(final ICompiledCondition[] children) {
        super(children);
    }

    @Override
	protected ICompiledConditionInstance createThisInstance(
			ICompiledConditionInstance[] children) {
	    return new AndCompiledConditionInstance(children);
	}

	public static class AndCompiledConditionInstance implements ICompiledConditionInstance {

        protected final ICompiledConditionInstance[] children;

        public AndCompiledConditionInstance(ICompiledConditionInstance[] children) {
            this.children = children;
        }

        @Override
        public boolean evaluate(IRecordReader record) {
            // Stops at the first failing child, so later children are not evaluated; with no
            // children the result is true.
            for (ICompiledConditionInstance child : this.children) {
                if (!child.evaluate(record)) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public boolean willNeverMatch() {
            // A single child that can never match is enough to rule out the whole conjunction;
            // with no children this returns false.
            for (ICompiledConditionInstance child : this.children) {
                if (child.willNeverMatch()) {
                    return true;
                }
            }
            return false;
        }
    }

}
