package com.ixdaro.tech.core.internal.monitoring;

/** A query that can be described in a tracing span (through its {@code toString}). */
public interface ITraceableQuery {}
