package com.ixdaro.database.datastore.private_.query.plan.condition.impl;

import com.ixdaro.database.datastore.private_.query.plan.condition.IConstantOperand;

/** This operand is used when two {@link IConstantOperand} are combined. */
public class ConstantAndOperand extends AAndOperand implements IConstantOperand {

  /**
   * Creates a new {@link ConstantAndOperand}.
   *
   * @param left a constant operand.
   * @param right another constant operand.
   */
  public ConstantAndOperand(IConstantOperand left, IConstantOperand right) {
    // Both sides are constant, so the conjunction remains an IConstantOperand and can be sized
    // without parameters.
    super(left, right);
  }
}
