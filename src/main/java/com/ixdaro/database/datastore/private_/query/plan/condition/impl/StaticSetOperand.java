/*
 * Operand bound at construction to a set of values and a set of dictionary positions. getValue and
 * getPositions return these sets as given, whatever the parameters.
 */
package com.ixdaro.database.datastore.private_.query.plan.condition.impl;

import com.ixdaro.database.datastore.private_.query.plan.condition.IConstantOperand;
import com.ixdaro.database.datastore.private_.query.plan.condition.IDictionaryOperand;

import gnu.trove.set.TIntSet;

import java.util.Map;
import java.util.Set;

public class StaticSetOperand implements IConstantOperand, IDictionaryOperand {

  protected final Set<Object> value;
  protected final TIntSet positions;

  public StaticSetOperand(Set<Object> value, TIntSet positions) {
    this.value = value;
    // With assertions enabled, no position may be -1, and there must be one position per value, so
    // three values need three distinct positions.
    assert !positions.contains(-1);
    assert positions.size() == value.size();
    this.positions = positions;
  }

  @Override
  public boolean hasAtMostOneValue() {
    return false;
  }

  @Override
  public Set<Object> getValue(Map<String, Object> parameters) {
    return this.value;
  }

  @Override
  public boolean canMatch(Map<String, Object> parameters) {
    // This tests the positions, not the values; the size assertion keeps the two in step.
    return !this.positions.isEmpty();
  }

  @Override
  public TIntSet getPositions(Map<String, Object> parameters) {
    return this.positions;
  }
}
