/*
 * Operand holding a fixed set, which it builds with CollectionUtil.castToSet from a constant
 * condition's operand at construction. Every method ignores the parameters.
 */
package com.ixdaro.database.datastore.private_.query.plan.condition.impl;

import com.ixdaro.database.datastore.private_.query.plan.condition.IConstantOperand;
import com.ixdaro.database.internal.condition.IConstantCondition;
import com.ixdaro.tech.core.internal.util.CollectionUtil;

import java.util.Map;
import java.util.Set;

public class ObjectConstantSetOperand implements IConstantOperand {

  protected Set<Object> value;

  public ObjectConstantSetOperand(IConstantCondition ecd) {
    this.value = CollectionUtil.castToSet(ecd.getOperand());
  }

  @Override
  public boolean hasAtMostOneValue() {
    return false;
  }

  @Override
  public boolean canMatch(Map<String, Object> parameters) {
    // An empty constant set, such as an IN over no values, reports that no match is possible.
    return !this.value.isEmpty();
  }

  @Override
  public Set<Object> getValue(Map<String, Object> parameters) {
    // The held set itself is returned, so a caller that modifies it changes what later calls see.
    return this.value;
  }
}
