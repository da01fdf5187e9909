package com.ixdaro.tech.chunks.internal;

/** A long chunk whose values can be updated atomically. */
public interface IConcurrentChunkLong extends IChunkLong {

	/** Sets the row to {@code value} when it holds {@code expected}. */
	boolean compareAndSetLong(int row, long expected, long value);
}
