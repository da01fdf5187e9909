package com.ixdaro.tech.observability.internal.apm;

import org.slf4j.Marker;

/**
 * Interface defining core methods for {@link Marker}
 */
public interface IStandardMarker {

    /**
     * Adds an entry represented as a key/val to the marker.
     *
     * @param key the attribute's key
     * @param val the attribute's value
     */
    void add(final String key, final Object val);

    /**
     * @return the encapsulated marker
     */
    Marker getMarker();
}
