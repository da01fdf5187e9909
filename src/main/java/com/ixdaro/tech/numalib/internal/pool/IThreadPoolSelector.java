package com.ixdaro.tech.numalib.internal.pool;

import java.util.concurrent.ForkJoinPool;
import java.util.function.Function;

/**
 * A function deciding in which ForkJoinPool a task should be executed.<br>
 *
 */
@FunctionalInterface
public interface IThreadPoolSelector extends Function<Integer, ForkJoinPool> {

  /** Used when any NUMA node is acceptable. */
  int WHATEVER_NUMA_NODE = -1;
}
