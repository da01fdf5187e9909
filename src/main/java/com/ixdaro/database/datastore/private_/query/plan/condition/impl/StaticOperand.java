/*
 * Operand bound at construction to one value and its dictionary position. getValue and
 * getPositions both ignore the parameters, so the same object serves as a constant operand and as
 * a dictionary operand.
 */
package com.ixdaro.database.datastore.private_.query.plan.condition.impl;

import com.ixdaro.database.datastore.private_.query.plan.condition.IConstantOperand;
import com.ixdaro.database.datastore.private_.query.plan.condition.IDictionaryOperand;
import com.ixdaro.tech.core.internal.trove.impl.QIntSingletonSet;

import gnu.trove.set.TIntSet;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

public class StaticOperand implements IConstantOperand, IDictionaryOperand {

  protected final Object value;
  protected final int position;

  public StaticOperand(Object value, int position) {
    this.value = value;
    // A position of -1 is rejected only when assertions are enabled.
    assert position != -1;
    this.position = position;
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
    return Collections.singleton(this.value);
  }

  @Override
  public TIntSet getPositions(Map<String, Object> parameters) {
    // A new single-element set is built on each call, so a caller never shares a set with another
    // call.
    return new QIntSingletonSet(this.position);
  }
}
