package com.ixdaro.tech.numalib.private_.platform.solaris;

import com.sun.jna.Library;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * Package-private binding to the Solaris C library. Values follow the Solaris headers and differ
 * from Linux: MAP_ANON is 0x100 here, 0x20 there.
 */
interface CLibrary extends Library {

  int MEMINFO_VPHYSICAL = 0x00010000; /* physical address */
  int MEMINFO_VLGRP = 0x00020000; /* lgroup */
  int MEMINFO_VPAGESIZE = 0x00030000; /* page size */
  int MEMINFO_VREPLCNT = 0x00040000; /* replication count */
  int MEMINFO_VREPL = 0x00050000; /* nth replica (starts at 0) */
  int MEMINFO_VREPL_LGRP = 0x00060000; /* lgroup for nth replica */
  int MEMINFO_PLGRP = 0x00070000; /* lgroup for physical address */

  int PROT_READ = 0x1; /* Page can be read.  */
  int PROT_WRITE = 0x2; /* Page can be written.  */
  int PROT_EXEC = 0x4; /* Page can be executed.  */
  int PROT_USER = 0x8; /* Page containes user code.  */
  /**
   * Zero-fill-on-demand pages get every right, so this equals PROT_ALL: 0x1 | 0x2 | 0x4 | 0x8 =
   * 0xF.
   */
  int PROT_ZFOD = (PROT_READ | PROT_WRITE | PROT_EXEC | PROT_USER);
  int PROT_ALL = (PROT_READ | PROT_WRITE | PROT_EXEC | PROT_USER);
  int PROT_NONE = 0x0; /* page can not be accessed */

  // /usr/include/sys/mman.h
  int MAP_SHARED = 0x01; /* Share changes */
  int MAP_PRIVATE = 0x02; /* Changes are private */
  int MAP_TYPE = 0x0f; /* Mask for type of mapping */
  int MAP_FIXED = 0x10; /* Interpret addr exactly */
  int MAP_NORESERVE = 0x40; /* don't reserve needed swap area */
  int MAP_ANON = 0x100; /* don't use a file */
  /**
   * Alias so code written with the Linux name still gets the Solaris value.
   */
  int MAP_ANONYMOUS = MAP_ANON;
  int MAP_ALIGN = 0x200; /* addr specifies alignment */
  int MAP_TEXT = 0x400; /* text replication data */
  int MAP_INITDATA = 0x800; /* initialized data replication data */

  int MAP_FAILED = -1;

  // /usr/include/sys/mman.h
  int MADV_NORMAL = 0;
  int MADV_RANDOM = 1;
  int MADV_SEQUENTIAL = 2;
  int MADV_WILLNEED = 3; /* Will need these pages.  */
  int MADV_DONTNEED = 4; /* Don't need these pages.  */
  int MADV_FREE = 5; /* contents can be freed */
  /* Access patterns for mmap heap, stack, mapped files. */
  int MADV_ACCESS_DEFAULT = 6; /* default access */
  int MADV_ACCESS_LWP = 7; /* next LWP to access heavily */
  int MADV_ACCESS_MANY = 8; /* many processes to access heavily */

  /* memcntl() flags */
  int MC_SYNC = 1; /* arg = *uint MS_* flags */
  int MC_LOCK = 2; /* ignored */
  int MC_UNLOCK = 3; /* ignored */
  int MC_ADVISE = 4; /* arg = *uint MADV_ flags */
  int MC_LOCKAS = 5; /* arg = *uint MCL_ flags */
  int MC_UNLOCKAS = 6; /* arg = *uint MCL_ flags */
  int MC_HAT_ADVISE = 7; /* arg = *memcntl_mha */
  int MC_LOCK_GRANULE = 8; /* granularity: LP only; align: sparc only */
  int MC_UNLOCK_GRANULE = 9; /* granularity: LP only; align: sparc only */

  /* MC_HAT_ADVISE flags */
  int MHA_MAPSIZE_VA = 0x1; /* set preferred page sizes for VA range */
  int MHA_MAPSIZE_BSSBRK = 0x2; /* set preferred page sizes for BSS/BRK range */
  int MHA_MAPSIZE_STACK = 0x4; /* set preferred page sizes for STACK range */

  String LIBRARY_NAME = "c";

  /* Identifiers for resource limits (source: /usr/include/sys/resource.h */
  int RLIMIT_CPU = 0; /* cpu time in milliseconds */
  int RLIMIT_FSIZE = 1; /* maximum file size */
  int RLIMIT_DATA = 2; /* data size */
  int RLIMIT_STACK = 3; /* stack size */
  int RLIMIT_CORE = 4; /* core file size */
  int RLIMIT_NOFILE = 5; /* file descriptors */
  int RLIMIT_VMEM = 6; /* maximum mapped memory */
  int RLIMIT_AS = RLIMIT_VMEM;
  int RLIM_NLIMITS = 7; /* number of resource limits */
  /**
   * Negative values are markers rather than sizes: -3 means no limit, while -2 and -1 mean the
   * limit is a saved value.
   */
  int RLIM_INFINITY = -3; /* no limit */
  int RLIM_SAVED_MAX = -2;
  int RLIM_SAVED_CUR = -1;

  /**
   * Get information about physical memory locations.
   *
   * @param addr : address of the first page in inaddr
   * @param addrCount : length of arrays {@code inaddr}, {@code outaddr} and {@code outlgrp}
   * @param infoReq : array of flags with length {@code infoCount}
   * @param infoCount : length of {@code infoReq} and (unless {@code flags=0}) {@code outdata}
   * @param outputBuffer : Buffer to write output.
   * @param validity : flags for each of {@code outputBuffer} entry
   * @return 0 if success, -1 otherwise
   */
  int meminfo(
      long[] addr,
      int addrCount,
      int[] infoReq,
      int infoCount,
      long[] outputBuffer,
      int[] validity);

  long mmap(long addr, long len, int prot, int flags, int fd, long offset);

  int munmap(long addr, long len);

  int madvise(long addr, long len, int behav);

  int getpagesizes(long[] psizes, int nelem);

  /**
   * With MC_HAT_ADVISE, mha holds the preferred page size for the range.
   */
  int memcntl(
      long addr,
      long len,
      int cmd,
      memcntl_mha mha,
      int flags,
      int options);

  /**
   * JNA lays out fields in the order given by getFieldOrder, which must match the native struct.
   */
  class memcntl_mha extends Structure {
    public int mha_cmd; // see MC_* constants
    public int mha_flags; // see MHA_* constants
    public long mha_pagesize; // length (bytes) of pages

    @Override
    protected List<String> getFieldOrder() {
      // Names must equal the public field names exactly; renaming a field without this list breaks
      // the mapping.
      return List.of("mha_cmd", "mha_flags", "mha_pagesize");
    }
  }

  /**
   * Filled by getrlimit, with both limits as 64-bit values.
   */
  class rlimit extends Structure {
    public long rlim_cur; // soft limit on resource (bytes)
    public long rlim_max; // hard limit of resource (bytes)

    @Override
    protected List<String> getFieldOrder() {
      return Arrays.asList(new String[] {"rlim_cur", "rlim_max"});
    }
  }

  /**
   * Writes the limits of one RLIMIT_* resource into rlp and returns 0 on success, -1 on failure.
   */
  int getrlimit(int resource, rlimit rlp);

  int getpid();
}
