package com.ixdaro.tech.core.internal.log;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/** Collects, on the current thread, the timings of the queries it runs. */
public final class QueryTimingCollector {

  /** The kinds of queries whose timings can be collected. */
  public enum QueryCategory {
    /** Queries on the datastore. */
    DATASTORE
  }

  private static final ThreadLocal<Map<QueryCategory, List<IQueryTiming>>> TIMINGS =
      ThreadLocal.withInitial(() -> new EnumMap<>(QueryCategory.class));

  private QueryTimingCollector() {}

  /**
   * @param category the category
   * @return whether the current thread collects the timings of this category
   */
  public static boolean canCollectTiming(final QueryCategory category) {
    return TIMINGS.get().containsKey(category);
  }

  /**
   * @param category the category
   * @param timing built only when the timing is collected
   */
  public static void collectTiming(
      final QueryCategory category, final Supplier<? extends IQueryTiming> timing) {
    final List<IQueryTiming> timings = TIMINGS.get().get(category);
    if (timings != null) {
      timings.add(timing.get());
    }
  }
}
