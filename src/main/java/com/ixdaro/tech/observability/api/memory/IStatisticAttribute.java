package com.ixdaro.tech.observability.api.memory;

/**
 * Attribute with a retrievable primitive or String value
 */
public interface IStatisticAttribute {

    /**
     * Returns flags describing the content of the attribute. See {@link AttributeTypes} for details.
     *
     * @return
     */
    int getType();

    /**
     * Returns whether the attribute holds an array.
     *
     * @return
     */
    boolean isArray();

    /**
     * Returns the value of the attribute as an <code>int</code>.
     *
     * @return
     * @throws UnsupportedOperationException
     *             if the attribute is not of type {@link AttributeTypes#CONTENT_INT}.
     */
    int asInt() throws UnsupportedOperationException;

    /**
     * Returns the value of the attribute as an array of <code>int</code>.
     *
     * @return
     * @throws UnsupportedOperationException
     *             if the attribute is not of type {@link AttributeTypes#CONTENT_INT}.
     */
    int[] asIntArray() throws UnsupportedOperationException;

    /**
     * Returns the value of the attribute as a <code>long</code>.
     *
     * @return
     * @throws UnsupportedOperationException
     *             if the attribute is not of type {@link AttributeTypes#CONTENT_LONG}.
     */
    long asLong() throws UnsupportedOperationException;

    /**
     * Returns the value of the attribute as an array of <code>long</code>.
     *
     * @return
     * @throws UnsupportedOperationException
     *             if the attribute is not of type {@link AttributeTypes#CONTENT_LONG}.
     */
    long[] asLongArray() throws UnsupportedOperationException;

    /**
     * Returns the value of the attribute as a <code>boolean</code>.
     *
     * @return
     * @throws UnsupportedOperationException
     *             if the attribute is not of type {@link AttributeTypes#CONTENT_BOOLEAN}.
     */
    boolean asBoolean() throws UnsupportedOperationException;

    /**
     * Returns the value of the attribute as an array of <code>boolean</code>.
     *
     * @return
     * @throws UnsupportedOperationException
     *             if the attribute is not of type {@link AttributeTypes#CONTENT_BOOLEAN}.
     */
    boolean[] asBooleanArray() throws UnsupportedOperationException;

    /**
     * Returns the value of the attribute as a <code>float</code>.
     *
     * @return
     * @throws UnsupportedOperationException
     *             if the attribute is not of type {@link AttributeTypes#CONTENT_FLOAT}.
     */
    float asFloat() throws UnsupportedOperationException;

    /**
     * Returns the value of the attribute as an array of <code>float</code>.
     *
     * @return
     * @throws UnsupportedOperationException
     *             if the attribute is not of type {@link AttributeTypes#CONTENT_FLOAT}.
     */
    float[] asFloatArray() throws UnsupportedOperationException;

    /**
     * Returns the value of the attribute as a <code>double</code>.
     *
     * @return
     * @throws UnsupportedOperationException
     *             if the attribute is not of type {@link AttributeTypes#CONTENT_DOUBLE}.
     */
    double asDouble() throws UnsupportedOperationException;

    /**
     * Returns the value of the attribute as an array of <code>double</code>.
     *
     * @return
     * @throws UnsupportedOperationException
     *             if the attribute is not of type {@link AttributeTypes#CONTENT_DOUBLE}.
     */
    double[] asDoubleArray() throws UnsupportedOperationException;

    /**
     * Returns the value of the attribute as an array of <code>String</code>.
     *
     * @return
     * @throws UnsupportedOperationException
     *             if the attribute is not of type {@link AttributeTypes#CONTENT_STRING}.
     */
    String[] asStringArray() throws UnsupportedOperationException;

    /**
     * Returns a textual description of the attribute.
     *
     * @return The full description or alternatively a summary.
     */
    String asText();

}
