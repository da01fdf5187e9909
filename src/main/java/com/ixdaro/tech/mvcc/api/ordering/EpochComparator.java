/*
 * Orders epochs by ascending numeric id and is registered as a plugin comparator under the key
 * "EPOCH", with a shared INSTANCE.
 */
package com.ixdaro.tech.mvcc.api.ordering;

import com.ixdaro.tech.core.api.ordering.IComparator;
import com.ixdaro.tech.core.api.registry.VallarelExtendedPluginValue;
import com.ixdaro.tech.mvcc.api.IEpoch;

/**
 * A {@link IComparator} which compares {@link IEpoch epochs}.
 *
 */
@VallarelExtendedPluginValue(
    intf = IComparator.class,
    key = EpochComparator.TYPE
)
public final class EpochComparator implements IComparator<IEpoch> {

  private static final long serialVersionUID = 2678751077799623340L;
  public static final IComparator<IEpoch> INSTANCE = new EpochComparator();
  protected static final String TYPE = "EPOCH";

  @Override
  public int compare(final IEpoch o1, final IEpoch o2) {
    // Long.compare avoids the overflow that subtracting two far-apart long ids and casting to int
    // could cause.
    return Long.compare(o1.getId(), o2.getId());
  }

  @Override
  public String getType() {
    return TYPE;
  }
}
