package com.ixdaro.database.datastore.api.transaction.stats;

/**
 * Level of detail for transaction statistics. The choice is set through the property named by
 * PROPERTY_KEY.
 */
public enum TransactionStatisticsOption {
  /** No transaction statistics are provided */
  NONE,
  /** Transaction statistics are provided in an estimated way */
  ESTIMATION,
  /** Transaction statistics are provided in an exact way */
  EXACT;

  /** Property key used to set the transaction statistics option. */
  public static final String PROPERTY_KEY = "ixdaro.transaction.statistics.option";
}
