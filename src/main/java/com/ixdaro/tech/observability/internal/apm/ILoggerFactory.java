package com.ixdaro.tech.observability.internal.apm;

/**
 * Interface for logger factory designed around {@link IStandardLogger}
 */
public interface ILoggerFactory {

    /**
     * Return a logger named according to the name parameter.
     *
     * @param name The name of the logger.
     * @return logger
     */
    IStandardLogger createLogger(final String name);

    /**
     * Create a logger based on the class name
     * 
     * @param clazz
     * @return
     */
    default IStandardLogger createLogger(final Class<?> clazz) {
        // Uses the fully qualified name, e.g. java.util.ArrayList rather than ArrayList. A null
        // class throws NullPointerException.
        return this.createLogger(clazz.getName());
    }

    /**
     * @return a new {@link IStandardMarker}
     */
    IStandardMarker createMarker();
}
