package com.ixdaro.tech.observability.api.memory;

/**
 * A class implementing this interface can be monitored for memory statistics
 */
public interface IMemoryMonitored {

    /**
     * Gets the structure describing the memory consumed by the object
     */
    IMemoryStatistic getMemoryStatistic();
}
