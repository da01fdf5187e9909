/*
 * JNA binding to the Solaris lgroup library, declaring its advice and ID-type constants and its
 * native calls. lgrp_init returns a cookie as a long, which the calls taking a cookie then use
 * until lgrp_fini releases it.
 */
package com.ixdaro.tech.numalib.private_.platform.solaris;

import com.sun.jna.Library;

interface LgrpLibrary extends Library {

  int LGRP_COOKIE_NONE = (0);

  /* Advice codes for madvise() */
  int MADV_ACCESS_DEFAULT = (6); /* default access pattern */
  int MADV_ACCESS_LWP = (7); /* next LWP to touch will access heavily */
  int MADV_ACCESS_MANY = (8); /* many processes to touch will access heavily */

  /*
   * ID types
   */
  int P_PID = 0;
  int P_LWPID = 8;
  /**
   * Used as the id argument to mean the calling process or LWP itself, paired with P_PID or
   * P_LWPID.
   */
  int P_MYID = -1;

  /**
   * Short name JNA resolves to the native library file to load.
   */
  String LIBRARY_NAME = "lgrp";

  long lgrp_init(lgrp_view view);

  lgrp_affinity lgrp_affinity_get(int idtype, int id, int lgrp);

  int lgrp_affinity_inherit_get(int idtype, int id);

  int lgrp_affinity_set(int idtype, int id, int lgrp, lgrp_affinity affinity);

  int lgrp_affinity_inherit_set(int idtype, int id, int lgrp);

  int lgrp_children(long cookie, int lgrp, int[] lgrps, int size);

  /**
   * A nonzero result means the cookie's snapshot is out of date, so a new cookie should come from
   * lgrp_init.
   */
  int lgrp_cookie_stale(long cookie);

  int lgrp_cpus(long cookie, int lgrp, int[] cpuids, int cpuids_size, lgrp_content content);

  int lgrp_latency_cookie(long cookie, int from, int to, lgrp_lat_between between);

  int lgrp_device_lgrps(String device, int[] lgrps, int lgrps_size);

  int lgrp_fini(long cookie);

  int lgrp_home(int idType, int id);

  int lgrp_latency(int from, int to);

  long lgrp_mem_size(long cookie, int lgrp, int type, int content);

  int lgrp_nlgrps(long cookie);

  int lgrp_parents(long cookie, int lgrp, int[] lgrps, int size);

  int lgrp_resources(long cookie, int lgrp, int[] lgrps, int size, int type);

  int lgrp_root(long cookie);

  int lgrp_version(int version);

  lgrp_view lgrp_view(long cookie);
}
