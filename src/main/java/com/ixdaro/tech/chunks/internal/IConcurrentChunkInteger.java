package com.ixdaro.tech.chunks.internal;

/** An int chunk shared by concurrent writers. */
public interface IConcurrentChunkInteger extends IChunkInteger {
}
