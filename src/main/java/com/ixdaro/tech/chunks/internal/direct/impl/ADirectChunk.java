/*
 * Base of chunks whose rows lie off the heap: the constructor takes capacity times value size
 * bytes from the allocator, views them as a bounded MemorySegment and zeroes them, and subclasses
 * read and write through that segment. Memory goes back to the allocator only when the action
 * returned by destroy runs, and isDead turns true at that point.
 */
package com.ixdaro.tech.chunks.internal.direct.impl;

import com.ixdaro.tech.chunks.internal.impl.AChunk;
import com.ixdaro.tech.chunks.internal.memory.INativeMemoryAllocator;

import java.lang.foreign.MemorySegment;
import java.util.concurrent.atomic.AtomicBoolean;

/** Base of the chunks whose values lie in native memory taken from a {@link INativeMemoryAllocator}. */
public abstract class ADirectChunk<T> extends AChunk<T> {

	protected final int capacity;

	protected final long bytes;

	protected final long address;

	protected final MemorySegment segment;

	protected final INativeMemoryAllocator allocator;

	private final AtomicBoolean freed = new AtomicBoolean();

	protected ADirectChunk(final int capacity, final int valueBytes, final INativeMemoryAllocator allocator) {
		this.capacity = capacity;
		// Computed in long so large chunks do not overflow int: 268,435,456 rows of 8 bytes give
		// 2,147,483,648 bytes, one more than Integer.MAX_VALUE.
		this.bytes = (long) capacity * valueBytes;
		this.allocator = allocator;
		this.address = allocator.allocateMemory(this.bytes);
		// reinterpret gives the segment the size of the allocation, so accesses past it fail with
		// an exception instead of reaching other memory.
		this.segment = MemorySegment.ofAddress(this.address).reinterpret(this.bytes);
		// Zeroing makes a new chunk read 0 or false in every row.
		this.segment.fill((byte) 0);
	}

	@Override
	public int capacity() {
		return this.capacity;
	}

	@Override
	public boolean isDead() {
		return this.freed.get();
	}

	/** Returns the action giving the memory back to the allocator (once). */
	@Override
	public Runnable destroy() {
		return () -> {
			// compareAndSet lets only the first run free the memory, even if the action runs twice
			// or on two threads.
			if (this.freed.compareAndSet(false, true)) {
				this.allocator.freeMemory(this.address, this.bytes);
			}
		};
	}

	@Override
	protected long getOnHeapMemoryUsed() {
		// A fixed on-heap figure, whatever the capacity.
		return 64L;
	}

	@Override
	protected long getOffHeapMemoryUsed() {
		return this.bytes;
	}
}
