/*
 * Implements the platform abstraction on Windows through JNA calls into kernel32. A single
 * instance is created lazily and only on Windows. Its constructor reads the computer name, builds
 * the processor and NUMA-node mapping, and records the standard and large page sizes. Topology
 * queries delegate to that mapping, and the current processor is translated from its group and
 * in-group number. Memory is managed with VirtualAlloc and VirtualFree: mmapAnon reserves and
 * commits in one call, virtualAlloc only reserves, commit and decommit act on ranges inside a
 * reservation, and munmap releases the whole region. NUMA is reported as unavailable.
 */
package com.ixdaro.tech.numalib.private_.platform.win;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.numalib.internal.platform.IPlatform;
import com.ixdaro.tech.numalib.private_.jna.impl.SaferNative;
import com.sun.jna.Platform;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.BaseTSD;
import com.sun.jna.platform.win32.WinBase;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.win32.W32APIOptions;

import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class WindowsPlatform implements IPlatform {

	private static WindowsPlatform INSTANCE;

	/**
	 * Uses double-checked locking on the class. On a system other than Windows nothing is stored,
	 * so the method returns null and every later call enters the synchronized block again.
	 */
	public static final WindowsPlatform getInstance() {
		WindowsPlatform instance = INSTANCE;
		if (instance == null) {
			synchronized (WindowsPlatform.class) {
				instance = INSTANCE;
				if (instance == null) {
					if (Platform.isWindows()) {
						INSTANCE = instance = new WindowsPlatform();
					}
				}
			}
		}

		return instance;
	}

	private static final Logger LOG = Logger.getLogger(WindowsPlatform.class.getName());

	/**
	 * A null base address lets the system choose where the region is placed.
	 */
	private static final WinDef.LPVOID MMAP_PTR_ARG = new WinDef.LPVOID(Pointer.NULL);
	/**
	 * Reserving and committing in the same call gives memory that is usable at once, which
	 * mmapAnon relies on.
	 */
	private static final WinDef.DWORD MMAP_MEM_ARG = new WinDef.DWORD(WinNT.MEM_COMMIT | WinNT.MEM_RESERVE);
	private static final WinDef.DWORD MMAP_PROT_ARG = new WinDef.DWORD(WinNT.PAGE_READWRITE);
	/**
	 * VirtualFree with MEM_RELEASE requires a size of 0, and it then releases the whole region
	 * that started at the base address returned by VirtualAlloc.
	 */
	private static final BaseTSD.SIZE_T MUNMAP_SIZE_ARG = new BaseTSD.SIZE_T(0);

	/**
	 * Structure holding the (dynamic) processor mapping.
	 *
	 * On newer Microsoft platforms processors are grouped in different groups, so a processor is identified by its
	 * group and its number within that group. This structure resolves them into a processor ID.
	 */
	private final ProcessorInformationHolder processorInformationHolder;

	private final String hostname;
	protected final ExtendedKernel32 kernel32Lib;
	protected final long[] pageSizes;

	private WindowsPlatform() {
		// The final fields must all be assigned before the early return, so they are set to null.
		// Any later method call then fails on these null fields.
		if (!Platform.isWindows()) {
			assert false;
			processorInformationHolder = null;
			hostname = null;
			kernel32Lib = null;
			pageSizes = null;

			LOG.warning("Tried to initialize a Windows library on a non Windows system.\n"
				+ "  Any call to the library will fail.");
			return;
		}

		try {
			kernel32Lib = SaferNative.loadLibrary("kernel32", ExtendedKernel32.class, W32APIOptions.UNICODE_OPTIONS);
			LOG.config("The kernel library was successfully loaded.");

			// Uses a two-step query: the first call, with no buffer, stores the required buffer
			// length in lpnSize, and the second call fills a buffer of that length.
			final IntByReference lpnSize = new IntByReference();
			kernel32Lib.GetComputerName(null, lpnSize);

			final char[] chars = new char[lpnSize.getValue()];
			kernel32Lib.GetComputerName(chars, lpnSize);

			// trim() strips characters up to U+0020, which includes any trailing NUL left in the
			// buffer.
			this.hostname = new String(chars).trim();

			try {
				processorInformationHolder = ProcessorInformationHolder.build(kernel32Lib);
			} catch (final Exception e) {
				// Any failure while building the mapping, checked or not, is wrapped so that it
				// reaches the outer handler as a RuntimeException.
				throw new IxdaRoRuntimeException(
					"Failed loading processor information.",
					e);
			}

			final WinBase.SYSTEM_INFO sysInfo = new WinBase.SYSTEM_INFO();
			kernel32Lib.GetSystemInfo(sysInfo);

			final BaseTSD.SIZE_T largePageMinimum = kernel32Lib.GetLargePageMinimum();
			// GetLargePageMinimum returns 0 when large pages are not supported, and only the
			// standard page size is kept. For example, 4096 and 2097152 give [4096, 2097152].
			if (largePageMinimum.longValue() != 0) {
				pageSizes = new long[] { sysInfo.dwPageSize.longValue(), largePageMinimum.longValue() };
			} else {
				pageSizes = new long[] { sysInfo.dwPageSize.longValue() };
			}

		} catch (final RuntimeException e) {
			// Logs the failure and rethrows it, so getInstance propagates the exception and
			// INSTANCE stays unset.
			LOG.log(Level.SEVERE, "Could not load native windows platform information.", e);
			throw e;
		}
	}

	public Set<Integer> getProcessors() {
		return processorInformationHolder.getProcessors();
	}

	public Set<Integer> getNUMANodes() {
		return processorInformationHolder.getNUMANodes();
	}

	@Override
	public int getProcessorCount() {
		return getProcessors().size();
	}

	public int getPhysicalCoreCount() {
		return processorInformationHolder.getPhysicalCoreCount();
	}

	@Override
	public int getNUMANodeCount() {
		return getNUMANodes().size();
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append(this.getClass().getSimpleName());
		sb.append(", hostname=").append(hostname);
		sb.append(", processorCount=").append(getProcessorCount());
		sb.append(", processors=").append(getProcessors());
		sb.append(", physicalCores=").append(getPhysicalCoreCount());
		sb.append(", NUMANodeCount=").append(getNUMANodeCount());
		sb.append(", NUMANodes=").append(getNUMANodes());
		sb.append(", processorInformationHolder=").append(processorInformationHolder);
		return sb.toString();
	}

	@Override
	public int getCurrentProcessorId() {
		final WinDef.DWORDByReference lpProcNumber = new WinDef.DWORDByReference();
		kernel32Lib.GetCurrentProcessorNumberEx(lpProcNumber);

		// PROCESSOR_NUMBER layout: 16-bit group, then the 8-bit processor number within the group
		final int rawResult = lpProcNumber.getValue().intValue();
		// The code reads the structure as one int, with the group in the low 16 bits and the
		// in-group number in bits 16 to 23. For example, raw 0x00030001 gives group 1 and index 3,
		// which the mapping resolves to a global processor ID.
		final int group = rawResult & 0xFFFF;
		final int index = (rawResult >> 16) & 0xFF;

		return processorInformationHolder.getProcessorId(group, index);
	}

	@Override
	public long getCurrentProcessId() {
		return kernel32Lib.GetCurrentProcessId();
	}

	@Override
	public int getNumaNode(final int processorNumber) {
		return processorInformationHolder.getNumaNode(processorNumber);
	}

	@Override
	public int getCurrentNumaNode() {
		final int currentProcessor = getCurrentProcessorId();
		return getNumaNode(currentProcessor);
	}

	@Override
	public void setNumaNode(final int node) {
		// Does nothing on unsupported systems
	}

	@Override
	public boolean isNumaAvailable() {
		// Just says we don't support NUMA
		return false;
	}

	@Override
	public int numaDistance(final int node1, final int node2) {
		// Rejects any node index at or above the node count. For example, with two nodes, a
		// request for node 2 throws.
		if (node1 >= getNUMANodeCount() || node2 >= getNUMANodeCount()) {
			throw new IxdaRoRuntimeException("At least one of the following node is not available on this system: "
				+ "node " + node1 + " or node " + node2 + ".");
		}
		// Just says if we don't support NUMA, all nodes are at equal distance of each other.
		return 10;
	}


	@Override
	public int getPointerNode(long address) {
		// Returns node 0 for every address, which is consistent with NUMA being reported as
		// unavailable.
		return 0;
	}

	@Override
	public long mmapAnon(final long size) {

		final WinDef.LPVOID ptr = kernel32Lib.VirtualAlloc(MMAP_PTR_ARG, new BaseTSD.SIZE_T(size), MMAP_MEM_ARG,
			MMAP_PROT_ARG);
		// A null result and a zero address are both treated as a failed allocation.
		final long nativePtr = ptr == null ? 0 : Pointer.nativeValue(ptr.getPointer());

		// If there was an error to allocate memory, exception should have been thrown from JNA
		if (nativePtr == 0) {
			throw new IllegalStateException(
				"Allocation failed. VirtualAlloc should have thrown a LastErrorException. ");
		}
		return nativePtr;
	}

	@Override
	public void munmap(final long ptr, final long size) {
		// The size argument is not used, and the constant 0 is passed instead, so ptr must be a
		// base address returned by VirtualAlloc.
		final WinDef.BOOL success = kernel32Lib.VirtualFree(
			new WinDef.LPVOID(Pointer.createConstant(ptr)),
			MUNMAP_SIZE_ARG,
			ExtendedKernel32.DWORD_MEM_RELEASE
		);

		if (!success.booleanValue()) {
			throw new IllegalStateException(
				"De-allocation failed. VirtualFree should have thrown a LastErrorException. ");
		}
	}

	@Override
	public long virtualAlloc(long size, boolean useHugePage) {
		// Only reserves address space with MEM_RESERVE, and useHugePage is not read. The range
		// must be committed with commit before it is accessed.
		final WinDef.LPVOID ptr = kernel32Lib.VirtualAlloc(
			MMAP_PTR_ARG,
			new BaseTSD.SIZE_T(size),
			new WinDef.DWORD(WinNT.MEM_RESERVE),
			MMAP_PROT_ARG
		);
		final long nativePtr = ptr == null ? 0 : Pointer.nativeValue(ptr.getPointer());

		// If there was an error to allocate memory, exception should have been thrown from JNA
		if (nativePtr == 0) {
			throw new IllegalStateException(
				"Allocation failed. VirtualAlloc should have thrown a LastErrorException.");
		}

		return nativePtr;
	}

	@Override
	public void commit(long address, long size, boolean useHugePage) {
		// Commits pages at a fixed address, which must lie within a range already reserved by
		// virtualAlloc. The useHugePage argument is not read.
		final WinDef.LPVOID ptr = kernel32Lib.VirtualAlloc(
			new WinDef.LPVOID(Pointer.createConstant(address)),
			new BaseTSD.SIZE_T(size),
			new WinDef.DWORD(WinNT.MEM_COMMIT),
			MMAP_PROT_ARG
		);

		if (ptr == null || Pointer.nativeValue(ptr.getPointer()) == 0) {
			throw new IllegalStateException(
				"Allocation failed. VirtualAlloc should have thrown a LastErrorException.");
		}
	}

	@Override
	public void decommit(long ptr, long size) {

		// MEM_DECOMMIT releases the physical storage but keeps the reservation, so the same range
		// can be committed again.
		final WinDef.BOOL success = kernel32Lib.VirtualFree(
			new WinDef.LPVOID(Pointer.createConstant(ptr)),
			new BaseTSD.SIZE_T(size),
			ExtendedKernel32.DWORD_MEM_DECOMMIT
		);

		if (!success.booleanValue()) {
			throw new IllegalStateException(
				"De-allocation failed. VirtualFree should have thrown a LastErrorException.");
		}
	}

	@Override
	public long getAvailableVirtualMemory() {
		final WinBase.MEMORYSTATUSEX memoryStatus = new WinBase.MEMORYSTATUSEX();

		// Should throw an exception if there was an error and status was not updated
		if (!kernel32Lib.GlobalMemoryStatusEx(memoryStatus)) {
			throw new IxdaRoRuntimeException(
				"Getting memory status failed. GlobalMemoryStatusEx should have thrown a LastErrorException.");
		}

		// ullAvailVirtual is the unreserved and uncommitted part of this process's virtual address
		// space, in bytes.
		return memoryStatus.ullAvailVirtual.longValue();
	}

	@Override
	public long[] getSupportedPageSizes() {
		// Returns the internal array itself rather than a copy, so a caller that changes it
		// changes what later calls return.
		return pageSizes;
	}


	private int getMemoryState(final long ptr) {
		final WinNT.MEMORY_BASIC_INFORMATION lpBuffer = new WinNT.MEMORY_BASIC_INFORMATION();
		final BaseTSD.SIZE_T result =
			kernel32Lib.VirtualQuery(
				new WinDef.LPVOID(Pointer.createConstant(ptr)),
				lpBuffer,
				new BaseTSD.SIZE_T(lpBuffer.size()));

		// VirtualQuery returns the number of bytes written to the buffer, so 0 signals a failure.
		if (result.longValue() == 0) {
			throw new IxdaRoRuntimeException(
				"Getting memory information failed. VirtualQuery should have thrown a LastErrorException.");
		}

		// The state field is exactly one of MEM_COMMIT, MEM_RESERVE or MEM_FREE for the region
		// that contains ptr.
		return lpBuffer.state.intValue();
	}

	public boolean isReservered(final long ptr) {
		final int state = getMemoryState(ptr);
		// Because the state holds only one value, a committed page answers false here, and only
		// pages that are reserved but not committed answer true.
		return (state & WinNT.MEM_RESERVE) != 0;
	}

	public boolean isCommitted(final long ptr) {
		final int state = getMemoryState(ptr);
		return (state & WinNT.MEM_COMMIT) != 0;
	}

	public boolean isFree(final long ptr) {
		final int state = getMemoryState(ptr);
		return (state & WinNT.MEM_FREE) != 0;
	}
}
