package com.ixdaro.tech.core.api.function;

/** An operation on two {@code float} values giving a {@code float}. */
@FunctionalInterface
public interface FloatBinaryOperator {

  /**
   * @param left the left operand
   * @param right the right operand
   * @return the result
   */
  float applyAsFloat(float left, float right);
}
