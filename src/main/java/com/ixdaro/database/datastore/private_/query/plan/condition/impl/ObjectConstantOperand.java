/*
 * Operand holding one fixed object, which it takes from a constant condition at construction. It
 * ignores parameters, always returns that object as a singleton set and always reports that it can
 * match.
 */
package com.ixdaro.database.datastore.private_.query.plan.condition.impl;

import com.ixdaro.database.datastore.private_.query.plan.condition.IConstantOperand;
import com.ixdaro.database.internal.condition.IConstantCondition;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

public class ObjectConstantOperand implements IConstantOperand {

  protected final Object operand;

  public ObjectConstantOperand(IConstantCondition description) {
    this.operand = description.getOperand();
  }

  @Override
  public boolean hasAtMostOneValue() {
    return true;
  }

  @Override
  public boolean canMatch(Map<String, Object> parameters) {
    return true;
  }

  @Override
  public Set<Object> getValue(Map<String, Object> parameters) {
    // Collections.singleton accepts null, so a null operand yields a one-element set containing
    // null.
    return Collections.singleton(this.operand);
  }
}
