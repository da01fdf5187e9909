/*
 * Declares kernel32 entry points as a JNA stdcall library using the Win32 types of JNA's platform
 * module; by default JNA binds each method to the exported function of the same name.
 */
package com.ixdaro.tech.numalib.private_.platform.win;

import com.sun.jna.platform.win32.BaseTSD;
import com.sun.jna.platform.win32.WinBase;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.win32.StdCallLibrary;

/** The kernel32 functions used by the {@link WindowsPlatform}. */
public interface ExtendedKernel32 extends StdCallLibrary {

	/** {@code MEM_RELEASE} as a DWORD. */
	WinDef.DWORD DWORD_MEM_RELEASE = new WinDef.DWORD(WinNT.MEM_RELEASE);

	/** {@code MEM_DECOMMIT} as a DWORD. */
	WinDef.DWORD DWORD_MEM_DECOMMIT = new WinDef.DWORD(WinNT.MEM_DECOMMIT);

	/**
	 * Returns the base of the reserved or committed region, or a null pointer on failure.
	 */
	WinDef.LPVOID VirtualAlloc(WinDef.LPVOID address, BaseTSD.SIZE_T size, WinDef.DWORD allocationType,
			WinDef.DWORD protect);

	WinDef.BOOL VirtualFree(WinDef.LPVOID address, BaseTSD.SIZE_T size, WinDef.DWORD freeType);

	BaseTSD.SIZE_T VirtualQuery(WinDef.LPVOID address, WinNT.MEMORY_BASIC_INFORMATION buffer, BaseTSD.SIZE_T length);

	/**
	 * The size is in and out: the buffer capacity in characters on entry, the length written on
	 * return.
	 */
	boolean GetComputerName(char[] buffer, IntByReference size);

	void GetSystemInfo(WinBase.SYSTEM_INFO info);

	BaseTSD.SIZE_T GetLargePageMinimum();

	/**
	 * Fills the reference with the group and number of the processor running the calling thread.
	 */
	void GetCurrentProcessorNumberEx(WinDef.DWORDByReference processorNumber);

	int GetCurrentProcessId();

	boolean GlobalMemoryStatusEx(WinBase.MEMORYSTATUSEX status);
}
