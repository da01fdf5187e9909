package com.ixdaro.tech.core.private_.ordering;

import com.ixdaro.tech.core.api.ordering.IComparator;

/**
 * Compares objects by their natural order ({@link Comparable}); {@code null} comes first. Objects
 * of different classes that are not mutually comparable are ordered by class name.
 */
public class NaturalOrderComparator implements IComparator<Object> {

  private static final long serialVersionUID = 1L;

  /** Type name of this comparator. */
  public static final String TYPE = "NATURAL";

  @Override
  @SuppressWarnings({"unchecked", "rawtypes"})
  public int compare(final Object o1, final Object o2) {
    if (o1 == o2) {
      return 0;
    } else if (o1 == null) {
      return -1;
    } else if (o2 == null) {
      return 1;
    }
    if (o1 instanceof Number n1 && o2 instanceof Number n2 && o1.getClass() != o2.getClass()) {
      return Double.compare(n1.doubleValue(), n2.doubleValue());
    }
    if (o1 instanceof Comparable c1 && o1.getClass().isInstance(o2)) {
      return c1.compareTo(o2);
    }
    if (o2 instanceof Comparable c2 && o2.getClass().isInstance(o1)) {
      return -c2.compareTo(o1);
    }
    return o1.getClass().getName().compareTo(o2.getClass().getName());
  }

  @Override
  public String getType() {
    return TYPE;
  }
}
