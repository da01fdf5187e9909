/*
 * Orders epochs by descending id by delegating to EpochComparator.INSTANCE with the arguments
 * swapped, and is registered as a plugin comparator under "REVERSE_EPOCH".
 */
package com.ixdaro.tech.mvcc.api.ordering;

import com.ixdaro.tech.core.api.ordering.IComparator;
import com.ixdaro.tech.core.api.registry.VallarelExtendedPluginValue;
import com.ixdaro.tech.mvcc.api.IEpoch;

/**
 * A {@link IComparator} which compares {@link IEpoch epochs} in decreasing order.
 *
 */
@VallarelExtendedPluginValue(
    intf = IComparator.class,
    key = ReverseEpochComparator.TYPE
)
public final class ReverseEpochComparator implements IComparator<IEpoch> {

  private static final long serialVersionUID = 2678751077799623340L;
  public static final IComparator<IEpoch> INSTANCE = new ReverseEpochComparator();
  protected static final String TYPE = "REVERSE_EPOCH";

  @Override
  public int compare(final IEpoch o1, final IEpoch o2) {
    // Swapping arguments instead of negating the result avoids negating Integer.MIN_VALUE; for ids
    // 3 and 5, compare(3, 5) returns a positive value, so 5 sorts first.
    return EpochComparator.INSTANCE.compare(o2, o1);
  }

  @Override
  public String getType() {
    return TYPE;
  }
}
