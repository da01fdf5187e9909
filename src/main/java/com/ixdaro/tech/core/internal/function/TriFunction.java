package com.ixdaro.tech.core.internal.function;

/**
 * A function of three arguments.
 *
 * @param <A> first argument type
 * @param <B> second argument type
 * @param <C> third argument type
 * @param <R> result type
 */
@FunctionalInterface
public interface TriFunction<A, B, C, R> {

  /**
   * @param a first argument
   * @param b second argument
   * @param c third argument
   * @return the result
   */
  R apply(A a, B b, C c);
}
