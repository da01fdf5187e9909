package com.ixdaro.tech.numalib.private_.platform.linux;

import com.sun.jna.Library;

public interface NumaLibrary extends Library {
  String LIBRARY_NAME = "numa";

  /** Determine whether the current system supports NUMA extensions. */
  int numa_available();

  /** Retrieve the system's configured number of NUMA nodes */
  int numa_num_configured_nodes();

  /** Retrieve the system's highest node */
  int numa_max_node();

  /** Retrieve the node containing the given CPU */
  int numa_node_of_cpu(int cpu);

  /** Attempt to run the current thread only on the given NUMA node */
  int numa_run_on_node(int node);

  /** Retrieve the distance between two NUMA nodes */
  int numa_distance(int from, int to);

  /**
   * pages, nodes and status must each hold count entries; status receives, per page, the resulting
   * node or a negative error.
   */
  int numa_move_pages(int pid, int count, long[] pages, int[] nodes, int[] status, int flags);

}
