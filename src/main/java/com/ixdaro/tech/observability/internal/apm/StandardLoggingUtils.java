package com.ixdaro.tech.observability.internal.apm;

import com.ixdaro.tech.core.api.registry.Registry;

/**
 * Utilities to create standard loggers and markers.
 */
public class StandardLoggingUtils {

    private StandardLoggingUtils() {
    }

    /**
     * Creates a new {@link IStandardLogger}.
     *
     * @param clazz the class
     * @return a new {@link IStandardLogger}
     */
    public static IStandardLogger createLogger(Class<?> clazz) {
        // Each call asks the Registry for an ILoggerFactory, so the logger type is whatever
        // implementation the registry supplies.
        return Registry.create(ILoggerFactory.class).createLogger(clazz);
    }

    /**
     * Creates a new {@link IStandardLogger}.
     *
     * @param loggerName String
     * @return a new {@link IStandardLogger}
     */
    public static IStandardLogger createLogger(String loggerName) {
        return Registry.create(ILoggerFactory.class).createLogger(loggerName);
    }

    /**
     * Creates a new Marker.
     *
     * @return a new Marker
     */
    public static IStandardMarker createMarker() {
        return Registry.create(ILoggerFactory.class).createMarker();

    }
}
