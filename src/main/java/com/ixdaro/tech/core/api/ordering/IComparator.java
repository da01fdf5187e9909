package com.ixdaro.tech.core.api.ordering;

import java.io.Serializable;
import java.util.Comparator;

/**
 * A serializable comparator known by a type name.
 *
 * @param <T> type of the compared objects
 */
public interface IComparator<T> extends Comparator<T>, Serializable {

  /** @return the name of this kind of comparator */
  String getType();
}
