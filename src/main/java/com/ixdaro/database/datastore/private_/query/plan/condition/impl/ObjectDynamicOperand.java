/*
 * Operand that reads one value from the parameter map under the name given to the superclass,
 * looking it up on each getValue call.
 */
package com.ixdaro.database.datastore.private_.query.plan.condition.impl;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

public class ObjectDynamicOperand extends ADynamicOperand {

  public ObjectDynamicOperand(String parameterName) {
    super(parameterName);
  }

  @Override
  public boolean hasAtMostOneValue() {
    return true;
  }

  @Override
  public Set<Object> getValue(Map<String, Object> parameters) {
    // A missing parameter yields a singleton containing null rather than an empty set, so canMatch
    // stays true.
    return Collections.singleton(parameters.get(this.parameterName));
  }

  @Override
  public boolean canMatch(Map<String, Object> parameters) {
    return true;
  }
}
