package com.ixdaro.tech.chunks.internal;

/** An int chunk whose values can be updated atomically. */
public interface IConcurrentChunkInteger extends IChunkInteger {

	/** Sets the row to {@code value} when it holds {@code expected}. */
	boolean compareAndSetInt(int row, int expected, int value);
}
