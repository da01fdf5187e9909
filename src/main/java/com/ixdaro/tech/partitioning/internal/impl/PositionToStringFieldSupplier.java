package com.ixdaro.tech.partitioning.internal.impl;

import com.ixdaro.tech.partitioning.internal.IFieldNameSupplier;

/**
 * Supplier that converts a field index to its string representation.
 */
public class PositionToStringFieldSupplier implements IFieldNameSupplier {

    /**
     * Stateless, so a single shared instance is enough.
     */
    public static final PositionToStringFieldSupplier INSTANCE = new PositionToStringFieldSupplier();

    private PositionToStringFieldSupplier() {
    }

    @Override
    public String apply(final int fieldIndex) {
        // For example, field index 3 is named "3".
        return String.valueOf(fieldIndex);
    }

}
