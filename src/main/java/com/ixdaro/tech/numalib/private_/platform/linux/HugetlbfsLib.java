package com.ixdaro.tech.numalib.private_.platform.linux;

import com.sun.jna.Library;

/**
 * Binding to libhugetlbfs. Passing null and 0 returns only the count, which callers can use to
 * size the buffer for a second call.
 */
public interface HugetlbfsLib extends Library {

  /**
   * Function to get the supported page sizes on the system.
   *
   * @param pageSizes (out, nullable) : buffer to fill with page sizes (in bytes). Set to null to just query count of supported page sizes
   * @param count : max buffer size (number of {@code long} elements), 0 to just query count of supported page sizes
   * @return number of supported page sizes (MAX_INT if count was insufficient, -1 in case of error)
   */
  int getpagesizes(long[] pageSizes, int count);
}
