package com.ixdaro.tech.core.internal.trove;

import gnu.trove.TIntCollection;
import gnu.trove.procedure.TIntProcedure;

/**
 * A map from {@code int} keys to collections of {@code int} values.
 *
 * @param <L> type of the collections of values
 */
public interface IIntIntMultiMap<L extends TIntCollection> {

  /** @return whether the key has values */
  boolean containsKey(int key);

  /**
   * @param key the key
   * @param values its values (replacing the previous ones)
   * @return the previous values, or {@code null}
   */
  L put(int key, L values);

  /**
   * @param procedure applied to each key until it returns {@code false}
   * @return whether it returned {@code true} for every key
   */
  boolean forEachKey(TIntProcedure procedure);

  /** @return the keys, in the order of {@link #values(TIntCollection[])} */
  int[] keys();

  /**
   * @param array an array to fill if it is large enough
   * @return the collections of values, in the order of {@link #keys()}
   */
  L[] values(L[] array);

  /** @return the number of keys */
  int size();

  /** @return whether there is no key */
  boolean isEmpty();
}
