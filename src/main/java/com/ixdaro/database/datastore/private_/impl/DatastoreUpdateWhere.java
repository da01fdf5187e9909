package com.ixdaro.database.datastore.private_.impl;

import com.ixdaro.database.api.ICondition;
import com.ixdaro.database.api.selection.ISelection;
import com.ixdaro.database.datastore.api.transaction.ITransactionManager;

/**
 * Data class which contains the parameters of an update-where operation.
 */
public class DatastoreUpdateWhere {

    /**
     * The selection on which to perform the updates
     */
    protected final ISelection selection;

    /**
     * The conditions to check on selection to update only matching data
     */
    protected final ICondition conditions;

    /**
     * The procedure to apply on each record to update
     */
    protected final ITransactionManager.IUpdateWhereProcedure updateWhereProcedure;

    /**
     * <p>
     * Only constructor.
     *
     * @param selection           the selection on which to perform the updates
     * @param conditions          the conditions to check on selection to update only matching data
     * @param updateWhereProcedure the procedure to apply on each record to update
     */
    public DatastoreUpdateWhere(
            final ISelection selection,
            final ICondition conditions,
            final ITransactionManager.IUpdateWhereProcedure updateWhereProcedure
    ) {
        super();
        // The arguments are stored as passed, with no null checks or copies. The object never
        // changes after construction.
        this.selection = selection;
        this.conditions = conditions;
        this.updateWhereProcedure = updateWhereProcedure;
    }

    /**
     * Returns the exact instance given to the constructor, as do the other getters.
     */
    public ISelection getSelection() {
        return selection;
    }

    public ICondition getConditions() {
        return conditions;
    }

    public ITransactionManager.IUpdateWhereProcedure getUpdateWhereProcedure() {
        return updateWhereProcedure;
    }
}
