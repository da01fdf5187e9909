/*
 * Condition that accepts every record. It needs no dictionary preparation, and createInstance
 * returns the same shared instance for every partition and every set of parameters.
 */
package com.ixdaro.database.datastore.private_.query.plan.condition.impl;

import com.ixdaro.database.datastore.private_.query.plan.condition.ICompiledCondition;
import com.ixdaro.database.datastore.private_.query.plan.condition.ICompiledConditionInstance;
import com.ixdaro.tech.records.api.IRecordReader;

import java.util.Map;

/** A true {@link ICompiledCondition} */
public class TrueCompiledCondition implements ICompiledCondition {

  @Override
  public void prepareDictionaries(Map<String, Object> parameters) {
    // Nothing to do
  }

  @Override
  public ICompiledConditionInstance createInstance(
      int partitionId, Map<String, Object> parameters) {
    return TrueCompiledConditionInstance.instance;
  }

  public static class TrueCompiledConditionInstance implements ICompiledConditionInstance {

    /**
     * A single stateless instance serves all partitions, since evaluate reads nothing from the
     * record.
     */
    public static final ICompiledConditionInstance instance = new TrueCompiledConditionInstance();

    @Override
    public boolean evaluate(IRecordReader r) {
      return true;
    }

    @Override
    public boolean willNeverMatch() {
      // A condition that is always true matches whenever any record exists, so it can never be
      // ruled out in advance.
      return false;
    }
  }
}
