package com.ixdaro.tech.observability.api.memory;

import java.util.Collection;
import java.util.Map;

/**
 * Statistic describing the memory consumed by an object and its children.
 */
public interface IMemoryStatistic {

    /**
     * Get the child of this object matching this name. If no object matches, then null is returned.
     *
     * @param name
     *            the name of the child to look for
     * @return the object matching this name, or null
     */
    IMemoryStatistic getChildByName(final String name);

    /**
     * Get direct children of this object
     *
     * @return the direct children of this statistic
     */
    Collection<? extends IMemoryStatistic> getChildren();

    /**
     * Get attributes of this object
     *
     * @return a mapping from attribute names to attribute values
     */
    Map<String, IStatisticAttribute> getAttributes();

    /**
     * Get direct parent of this object. If this object is the root, then null is returned
     *
     * @return the parent of this object
     */
    IMemoryStatistic getParent();

    /**
     * Returns the name of this object
     *
     * @return the name of the object
     */
    String getName();

    /**
     * Returns the shallow off-heap size of this object, or -1 if the information is not available.
     *
     * @return shallow off-heap size of the object, including its direct off-heap structures
     */
    long getShallowOffHeap();

    /**
     * Returns the shallow on-heap size of this object, or -1 if the information is not available.
     *
     * @return shallow on-heap size of the object, including its direct on-heap structures
     */
    long getShallowOnHeap();

    /**
     * Returns the retained off-heap size of this object, or -1 if the information is not available.
     *
     * @return retained off-heap size of the object, i.e. including its direct children and indirect
     *         descendents. Nested referenced off-heap structures are only counted if they are
     *         dominated by the considered structure.
     */
    long getRetainedOffHeap();

    /**
     * Returns the retained on-heap size of this object, or -1 if the information is not available.
     *
     * @return retained on-heap size of the object, i.e. including its direct children and indirect
     *         descendents. Nested referenced on-heap structures are only counted if they are
     *         dominated by the considered structure.
     */
    long getRetainedOnHeap();

    /**
     * Sets the name of this object
     *
     * @param name the new name
     */
    IMemoryStatistic setName(String name);

    /**
     * Shortcut to the attribute of this element matching for specified name. If no attribute
     * matches, then null is returned.
     *
     * @param name
     *            the name of the attribute to look for
     * @return the attribute of this element matching this name, or null
     */
    default IStatisticAttribute getAttribute(final String name) {
        // Returns null when no attribute has this name. Callers must check the result before
        // calling asLong() or the other accessors, which throw UnsupportedOperationException on a
        // type mismatch, not on absence. getAttributes() must return a non-null map, or this
        // throws NullPointerException. Whether a null name is accepted depends on that map: a
        // HashMap looks it up, while maps that reject null keys throw.
        return getAttributes().get(name);
    }

}
