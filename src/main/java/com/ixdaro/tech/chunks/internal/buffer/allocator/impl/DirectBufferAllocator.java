package com.ixdaro.tech.chunks.internal.buffer.allocator.impl;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Allocates direct (off-heap) byte buffers in native byte order. */
public class DirectBufferAllocator {

	private static final DirectBufferAllocator INSTANCE = new DirectBufferAllocator();

	/** The shared allocator. */
	public static DirectBufferAllocator allocator() {
		return INSTANCE;
	}

	/** A zeroed direct buffer of {@code bytes} bytes. */
	public ByteBuffer allocate(final int bytes) {
		return ByteBuffer.allocateDirect(bytes).order(ByteOrder.nativeOrder());
	}
}
