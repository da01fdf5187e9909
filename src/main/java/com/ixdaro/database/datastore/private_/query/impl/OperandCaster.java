/*
 * Casts raw condition operands to typed values and turns a ClassCastException into an
 * IllegalConditionOperandException that carries the raw value, the expected class and the original
 * exception. Each cast method tries the cast and calls onInvalidOperandType only on failure.
 */
package com.ixdaro.database.datastore.private_.query.impl;

import com.ixdaro.database.datastore.private_.query.plan.condition.IllegalConditionOperandException;

/**
 * A utility class for safe casts of raw parameter objects to move errors as early as possible, and
 * provide a consistent error type for invalid ones.
 */
public class OperandCaster {

  /**
   * Private so the class only serves its static methods.
   */
  private OperandCaster() {}

  /**
   * Returns the exception rather than throwing it, so callers write "throw
   * onInvalidOperandType(...)" and the compiler sees that each cast method ends there.
   */
  protected static RuntimeException onInvalidOperandType(
      Object operandRaw, Class<?> expectedClass, Throwable cause) {
    return new IllegalConditionOperandException(operandRaw, expectedClass, cause);
  }

  /**
   * Unboxing a null operand raises NullPointerException, which this catch does not turn into the
   * condition error.
   */
  public static boolean castBoolean(Object operandRaw) {
    try {
      return (boolean) operandRaw;
    } catch (ClassCastException e) {
      throw onInvalidOperandType(operandRaw, Boolean.class, e);
    }
  }

  /**
   * No widening happens: an Integer operand such as 3 is not a Double, so this cast fails and
   * raises the condition error.
   */
  public static double castDouble(Object operandRaw) {
    try {
      return (double) operandRaw;
    } catch (ClassCastException e) {
      throw onInvalidOperandType(operandRaw, Double.class, e);
    }
  }

  public static int castInt(Object operandRaw) {
    try {
      return (int) operandRaw;
    } catch (ClassCastException e) {
      throw onInvalidOperandType(operandRaw, Integer.class, e);
    }
  }

  public static float castFloat(Object operandRaw) {
    try {
      return (float) operandRaw;
    } catch (ClassCastException e) {
      throw onInvalidOperandType(operandRaw, Float.class, e);
    }
  }

  public static long castLong(Object operandRaw) {
    try {
      return (long) operandRaw;
    } catch (ClassCastException e) {
      throw onInvalidOperandType(operandRaw, Long.class, e);
    }
  }

  /**
   * A null operand passes the reference cast and is returned as null.
   */
  public static String castString(Object operandRaw) {
    try {
      return (String) operandRaw;
    } catch (ClassCastException e) {
      throw onInvalidOperandType(operandRaw, String.class, e);
    }
  }
}
