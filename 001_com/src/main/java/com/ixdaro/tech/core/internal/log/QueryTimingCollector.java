package com.ixdaro.tech.core.internal.log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Collects on the current thread the timings of the queries it runs, for the categories the
 * thread asked for with {@link #startCollecting(QueryCategory)}.
 */
public final class QueryTimingCollector {

  /** The kinds of queries whose timings can be collected. */
  public enum QueryCategory {
    /** Queries on the datastore. */
    DATASTORE
  }

  private static final ThreadLocal<Map<QueryCategory, List<IQueryTiming>>> TIMINGS =
      ThreadLocal.withInitial(() -> new EnumMap<>(QueryCategory.class));

  private QueryTimingCollector() {}

  /** @param category the category whose timings the current thread collects from now on */
  public static void startCollecting(final QueryCategory category) {
    TIMINGS.get().putIfAbsent(category, new ArrayList<>());
  }

  /**
   * @param category the category
   * @return the timings collected since {@link #startCollecting}; collecting stops
   */
  public static List<IQueryTiming> stopCollecting(final QueryCategory category) {
    final List<IQueryTiming> timings = TIMINGS.get().remove(category);
    return timings == null ? Collections.emptyList() : timings;
  }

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
