package com.ixdaro.tech.numalib.private_.platform.linux;

import com.sun.jna.Library;

/**
 * JNA binding to libc on Linux. Constant values are copied from the headers named below and passed
 * to native calls unchanged, so they must equal the platform's values.
 */
public interface CLibrary extends Library {

  String LIBRARY_NAME = "c";

  /**
   * mmap reports failure by returning -1; its long result can be compared with this int because -1
   * widens to -1L.
   */
  int MAP_FAILED = -1;
  int MAP_GROWSDOWN = 0x0100; /* stack-like segment */
  int MAP_DENYWRITE = 0x0800; /* ETXTBSY */
  int MAP_EXECUTABLE = 0x1000; /* mark it as an executable */
  int MAP_LOCKED = 0x2000; /* pages are locked */
  int MAP_NORESERVE = 0x4000; /* don't check for reservations */
  int MAP_POPULATE = 0x8000; /* populate (prefault) pagetables */
  int MAP_NONBLOCK = 0x10000; /* do not block on IO */
  int MAP_STACK = 0x20000; /* give out an address that is best suited for process/thread stacks */
  int MAP_HUGETLB = 0x40000; /* create a huge page mapping */

  // /usr/include/sys/mman.h
  int PROT_READ = 0x1; /* page can be read */
  int PROT_WRITE = 0x2; /* page can be written */
  int PROT_EXEC = 0x4; /* page can be executed */
  int PROT_SEM = 0x8; /* page may be used for atomic ops */
  int PROT_NONE = 0x0; /* page can not be accessed */
  int PROT_GROWSDOWN = 0x01000000; /* mprotect flag: extend change to start of growsdown vma */
  int PROT_GROWSUP = 0x02000000; /* mprotect flag: extend change to end of growsup vma */

  // /usr/include/bits/mman.h
  int MAP_SHARED = 0x01; /* Share changes */
  int MAP_PRIVATE = 0x02; /* Changes are private */
  int MAP_TYPE = 0x0f; /* Mask for type of mapping */
  int MAP_FIXED = 0x10; /* Interpret addr exactly */
  int MAP_ANONYMOUS = 0x20; /* don't use a file */
  int MAP_UNINITIALIZED = 0x4000000; /* For anonymous mmap, memory could be
                                           * uninitialized */
  int MAP_FILE = 0;

  /**
   * The huge page size is written as log2 of the size into bits 26 and up of the flags; the mask
   * keeps that log2 to six bits.
   */
  int MAP_HUGE_SHIFT = 26;
  int MAP_HUGE_MASK = 0x3f;
  int MAP_32BIT = 0x40; /* only give out 32bit addresses */
  /**
   * 2^21 bytes is 2 MB: 21 << 26 = 0x54000000, combined with MAP_HUGETLB in the flags.
   */
  int MAP_HUGE_2MB = (21 << MAP_HUGE_SHIFT);
  /**
   * 2^30 bytes is 1 GB: 30 << 26 = 0x78000000, still a positive int.
   */
  int MAP_HUGE_1GB = (30 << MAP_HUGE_SHIFT);

  // /usr/include/bits/mman-linux.h
  int MADV_NORMAL = 0; /* No further special treatment.  */
  int MADV_RANDOM = 1; /* Expect random page references.  */
  int MADV_SEQUENTIAL = 2; /* Expect sequential page references.  */
  int MADV_WILLNEED = 3; /* Will need these pages.  */
  int MADV_DONTNEED = 4; /* Don't need these pages.  */

  /*
   * the fowllowing are Linux-specific
   */
  int MADV_REMOVE = 9; /* remove these pages & resources */
  int MADV_DONTFORK = 10; /* don't inherit across fork */
  int MADV_DOFORK = 11; /* do inherit across fork */
  int MADV_HWPOISON = 100; /* poison a page for testing */
  int MADV_SOFT_OFFLINE = 101; /* soft offline page for testing */

  int MADV_MERGEABLE = 12; /* KSM may merge identical pages */
  int MADV_UNMERGEABLE = 13; /* KSM may not merge identical pages */

  int MADV_HUGEPAGE = 14; /* Worth backing with hugepages */
  int MADV_NOHUGEPAGE = 15; /* Not worth backing with hugepages */

  int MADV_DONTDUMP = 16; /* Explicity exclude from the core dump, overrides the coredump filte bits */
  int MADV_DODUMP = 17; /* Clear the MADV_DONTDUMP flag */

  /**
   * Addresses, lengths and offsets are long so they hold 64-bit pointers and sizes; with
   * MAP_ANONYMOUS the fd is -1.
   */
  long mmap(long address, long length, int prot, int flags, int fd, long offset);

  /**
   * Returns 0 on success and -1 on failure, with the cause in errno.
   */
  int munmap(long address, long length);

  /**
   * The address must be page aligned; advice is one of the MADV_* values.
   */
  int madvise(long address, long length, int advice);

  /**
   * Gets the page sizes supported by the system.
   *
   * @param pageSizes Nullable array to fill up with page sizes (zero if not supported)
   * @param count Max number of pages sizes to retrieve.
   * @return Number for available page sizes, MAX_INT if count was insufficient, -1 otherwise (and
   *     then see {@link com.sun.jna.Native#getLastError()}.
   */
  int getpagesizes(long[] pageSizes, int count);
}
