package com.ixdaro.database.datastore.private_;

/**
 * Partition transactions report their type through getType.
 */
public enum TransactionType {
    /**
     * The first transaction that initialize store content
     */
    INITIAL,
    /**
     * Transaction performed after the initial one.
     */
    INCREMENTAL;
}
