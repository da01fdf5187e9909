package com.ixdaro.tech.numalib.private_.platform.solaris;

import com.sun.jna.Library;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * JNA mapping of the Solaris C library. Every constant and signature must match the native values
 * and layout, because JNA passes them through unchecked.
 */
interface CLibrary extends Library {

	int MEMINFO_VPHYSICAL = 0x10000;
	int MEMINFO_VLGRP = 0x20000;
	int MEMINFO_VPAGESIZE = 0x30000;
	int MEMINFO_VREPLCNT = 0x40000;
	int MEMINFO_VREPL = 0x50000;
	int MEMINFO_VREPL_LGRP = 0x60000;
	int MEMINFO_PLGRP = 0x70000;
	
	int PROT_READ = 0x1;
	int PROT_WRITE = 0x2;
	int PROT_EXEC = 0x4;	
	int PROT_USER = 0x8;
	/**
	 * All four protection bits together, which is 0xF.
	 */
	int PROT_ZFOD = (PROT_READ | PROT_WRITE | PROT_EXEC | PROT_USER);
	int PROT_ALL = PROT_ZFOD;
	int PROT_NONE =	0x0;
	
	int MAP_SHARED = 1;
	int MAP_PRIVATE = 2;
	int MAP_TYPE = 0xf;
	int MAP_FIXED = 16;
	int MAP_NORESERVE = 0x40;
	int MAP_ANON = 0x100;
	int MAP_ANONYMOUS = 0x100;
	int MAP_ALIGN = 0x200;
	int MAP_TEXT = 0x400;
	int MAP_INITDATA = 0x800;
	
	/**
	 * mmap returns this value, compared as a long, on failure instead of an address.
	 */
	int MAP_FAILED = -1;
	
	int MADV_NORMAL = 0;
	int MADV_RANDOM = 1;
	int MADV_SEQUENTIAL = 2;
	int MADV_WILLNEED = 3;
	int MADV_DONTNEED = 4;
	int MADV_FREE =	5;
	int MADV_ACCESS_DEFAULT = 6;
	int MADV_ACCESS_LWP = 7;
	int MADV_ACCESS_MANY = 8;
	
	int MC_SYNC = 1; // synchronize with storage using msync function
	int MC_LOCK = 2; // lock in memory using mlock function
	int MC_UNLOCK = 3; // unlock from memory using munlock function
	int MC_ADVISE = 4; // advise about the use of memory
	int MC_LOCKAS = 5; // lock all segments
	int MC_UNLOCKAS = 6; // unlock all segments
	int MC_HAT_ADVISE = 7; // advise to local hat operation on local mappings
	int MC_LOCK_GRANULE = 8; // lock a range in memory without synching changes to disk
	int MC_UNLOCK_GRANULE = 9; // unlock a range in memory without synching changes to disk
	
	int MHA_MAPSIZE_VA = 1; // set preferred range of virtual addresses
	int MHA_MAPSIZE_BSSBRK = 2; // set preferred range of private virtual addresses
	int MHA_MAPSIZE_STACK = 4; // set preferred range of stack segment virtual addresses
	
	String LIBRARY_NAME = "c";
	int RLIMIT_CPU = 0; // long, /* maximum cpu time in seconds */
	int RLIMIT_FSIZE = 1; // long, /* maximum file size */
	int RLIMIT_DATA = 2; // long, /* largest growable size of data segment */
	int RLIMIT_STACK = 3; // long, /* largest growable stack segment */
	int RLIMIT_CORE = 4; // long, /* maximum size of core file */
	int RLIMIT_NOFILE = 5; // long, /* maxmum file descriptor number */
	int RLIMIT_VMEM = 6; // long, /* maximum mapped memory */
	int RLIMIT_AS = RLIMIT_VMEM;
	int RLIM_NLIMITS = 7; // int, /* number of resource limits */
	int RLIM_INFINITY = -3; // long, /* as large as you can get */
	int RLIM_SAVED_MAX = -2;
	int RLIM_SAVED_CUR = -1;

	// int meminfo(const uint64_t *addr, int addr_count, const uint_t *info_req,
	//			    int info_count, uint64_t *outdata, uint_t *validity);
	int meminfo(final long[] inputAddresses, final int inputCount, final int[] infoTypes,
			final int infoCount, final long[] values, final int[] validities);

	// API is long mmap(void *addr, long len, int prot, int flags, int fd, long off);
	long mmap(long address, long nbytes, int prot, int flags, int fd, long offset);

	int munmap(long address, long nbytes);
	
	int madvise(long addr, long len, int advice);
    
    int getpagesizes(final long [] buf, final int nelem);
    
    /**
     * With MC_HAT_ADVISE, arg points to a memcntl_mha describing the requested page size.
     */
    int memcntl(long addr, long length, int cmd, memcntl_mha arg, int con, int mask);
    
    int getrlimit(int resources, rlimit rlp);
    
    int getpid();

	/**
	 * getFieldOrder fixes the native layout, so these names must match the declared fields and the
	 * C struct order.
	 */
	class memcntl_mha extends Structure {
		public int mha_cmd;
		public int mha_flags;
		public long mha_pagesize;

        @Override
        protected List<String> getFieldOrder() {
            return Arrays.asList("mha_cmd", "mha_flags", "mha_pagesize");
        }
    }

	/**
	 * Both limits are long, which matches the 64-bit rlim_t.
	 */
	class rlimit extends Structure {
    	public long rlim_cur;
    	public long rlim_max;
    	
        @Override
        protected List<String> getFieldOrder() {
            return Arrays.asList("rlim_cur", "rlim_max");
        }
    }
}
