/*
 * Composes child conditions with a logical OR. createThisInstance receives the children's
 * instances and wraps them in an instance whose evaluate stops at the first child that accepts the
 * record.
 */
package com.ixdaro.database.datastore.private_.query.plan.condition.impl;

import com.ixdaro.database.datastore.private_.query.plan.condition.ICompiledCondition;
import com.ixdaro.database.datastore.private_.query.plan.condition.ICompiledConditionInstance;
import com.ixdaro.tech.records.api.IRecordReader;

/** A composite condition where child conditions are composed with an OR. */
public class OrCompiledCondition extends AParentCompiledCondition {
  public OrCompiledCondition(ICompiledCondition[] children) {
    super(children);
  }

  @Override
  protected ICompiledConditionInstance createThisInstance(ICompiledConditionInstance[] children) {
    return new OrCompiledConditionInstance(children);
  }

  /** {@link ICompiledConditionInstance} for {@link OrCompiledCondition}. */
  public static class OrCompiledConditionInstance implements ICompiledConditionInstance {
    protected final ICompiledConditionInstance[] instanceChildren;

    public OrCompiledConditionInstance(ICompiledConditionInstance[] children) {
      this.instanceChildren = children;
    }

    @Override
    public boolean evaluate(IRecordReader r) {
      // Children are tried in array order, and evaluation stops at the first true, so later
      // children are skipped for that record. An empty array gives false.
      for (ICompiledConditionInstance child : this.instanceChildren) {
        if (child.evaluate(r)) {
          return true;
        }
      }
      return false;
    }

    @Override
    public boolean willNeverMatch() {
      // The OR is impossible only when every child can never match, so a single child that might
      // match returns false. An empty array returns true, which agrees with evaluate always giving
      // false.
      for (ICompiledConditionInstance child : this.instanceChildren) {
        if (!child.willNeverMatch()) {
          return false;
        }
      }
      return true;
    }
  }
}
