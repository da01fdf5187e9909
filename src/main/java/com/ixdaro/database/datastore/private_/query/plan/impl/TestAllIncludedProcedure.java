package com.ixdaro.database.datastore.private_.query.plan.impl;

import gnu.trove.procedure.TIntProcedure;
import gnu.trove.set.TIntSet;

/**
 * A Trove procedure checking that all visited values are contained in a set.
 */
public class TestAllIncludedProcedure implements TIntProcedure {

    /**
     * The set in which the visited values are looked up.
     */
    protected TIntSet includer;
    /**
     * Whether all values visited so far are contained in {@link #includer}.
     */
    protected boolean includesAll;

    @Override
    public boolean execute(int value) {
        // Returning false on the first missing value stops forEach, so the flag stays false.
        this.includesAll = this.includer.contains(value);
        return this.includesAll;
    }

    /**
     * @param set The set by which `this.includer` will be set
     */
    public void setIncluder(TIntSet set) {
        this.includer = set;
        // This resets the flag to true, so visiting an empty set reports that all values are
        // included.
        this.includesAll = true;
    }

    /**
     * @return if the previous set content was included in the last used `includer` set.
     */
    public boolean includesAll() {
        return this.includesAll;
    }
}
