/*
 * Negates a child condition. Dictionary preparation is passed straight to the child, and
 * createInstance wraps the child's instance for the same partition and parameters so that each
 * record's result is inverted.
 */
package com.ixdaro.database.datastore.private_.query.plan.condition.impl;

import com.ixdaro.database.datastore.private_.query.plan.condition.ICompiledCondition;
import com.ixdaro.database.datastore.private_.query.plan.condition.ICompiledConditionInstance;
import com.ixdaro.tech.records.api.IRecordReader;

import java.util.Map;

/** A {@link ICompiledCondition} that negate another condition */
public class NotCompiledCondition implements ICompiledCondition {

  protected final ICompiledCondition child;

  /** Create a {@link NotCompiledCondition}. */
  public NotCompiledCondition(ICompiledCondition child) {
    this.child = child;
  }

  @Override
  public void prepareDictionaries(Map<String, Object> parameters) {
    // Delegating keeps whatever dictionary mapping the child performs, so the child's instance can
    // later resolve its values.
    this.child.prepareDictionaries(parameters);
  }

  @Override
  public ICompiledConditionInstance createInstance(
      int partitionId, Map<String, Object> parameters) {
    return new NotCompiledConditionInstance(this.child.createInstance(partitionId, parameters));
  }

  protected static class NotCompiledConditionInstance implements ICompiledConditionInstance {

    protected final ICompiledConditionInstance child;

    public NotCompiledConditionInstance(ICompiledConditionInstance child) {
      this.child = child;
    }

    @Override
    public boolean evaluate(IRecordReader r) {
      return !this.child.evaluate(r);
    }

    @Override
    public boolean willNeverMatch() {
      // A child that never matches makes the negation match every record, so that case cannot be
      // reported here. A child that always matches is not detected either, so false is the
      // conservative answer.
      return false;
    }
  }
}
