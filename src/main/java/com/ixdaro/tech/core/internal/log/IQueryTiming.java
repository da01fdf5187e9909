package com.ixdaro.tech.core.internal.log;

/** The timing of one executed query, collected by {@link QueryTimingCollector}. */
public interface IQueryTiming {}
