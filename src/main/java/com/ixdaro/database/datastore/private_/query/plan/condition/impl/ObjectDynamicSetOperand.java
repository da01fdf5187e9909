/*
 * Operand that reads a collection from the parameter map under the name given to the superclass
 * and converts it with CollectionUtil.castToSet on each call.
 */
package com.ixdaro.database.datastore.private_.query.plan.condition.impl;

import com.ixdaro.tech.core.internal.util.CollectionUtil;

import java.util.Map;
import java.util.Set;

public class ObjectDynamicSetOperand extends ADynamicOperand {

  public ObjectDynamicSetOperand(String parameterName) {
    super(parameterName);
  }

  @Override
  public boolean hasAtMostOneValue() {
    return false;
  }

  @Override
  public Set<Object> getValue(Map<String, Object> parameters) {
    return CollectionUtil.castToSet(parameters.get(this.parameterName));
  }

  @Override
  public boolean canMatch(Map<String, Object> parameters) {
    // The parameter is looked up and converted again on each call, with no caching, and an empty
    // collection reports that no match is possible.
    return !this.getValue(parameters).isEmpty();
  }
}
