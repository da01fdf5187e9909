package com.ixdaro.source.common.api.translator;

import com.ixdaro.source.common.api.IColumnCalculator;

/**
 * Abstract base implementation of {@link IColumnCalculator}.
 *
 * @param <ContextT> The type of context provided to the computation.
 */
public abstract class AColumnCalculator<ContextT> implements IColumnCalculator<ContextT> {
    protected final String columnName;

    /** @param columnName see {@link #columnName}. */
    protected AColumnCalculator(String columnName) {
        // Rejected at construction, so getColumnName never returns null.
        if (columnName == null) throw new NullPointerException("Column name should not be null.");

        this.columnName = columnName;
    }

    @Override
    public String getColumnName() {
        return columnName;
    }
}
