package com.ixdaro.tech.chunks.internal;

/** A long chunk shared by concurrent writers. */
public interface IConcurrentChunkLong extends IChunkLong {
}
