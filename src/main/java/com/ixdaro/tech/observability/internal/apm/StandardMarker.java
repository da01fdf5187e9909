/*
 * Builds an SLF4J marker from the strings of added values: the first becomes a detached root
 * marker and later ones are attached as named children. fieldName is ignored, and getMarker
 * returns null before any add.
 */
package com.ixdaro.tech.observability.internal.apm;

import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

/**
 * Standard Marker used in IxdaRo projects.
 */
public final class StandardMarker implements IStandardMarker {

    private Marker marker;

    @Override
    public void add(final String fieldName, final Object value) {
        if (this.marker == null) {
            this.marker = MarkerFactory.getDetachedMarker(value.toString());
        } else {
            this.marker.add(MarkerFactory.getMarker(value.toString()));
        }

    }

    @Override
    public Marker getMarker() {
        return this.marker;
    }
}
