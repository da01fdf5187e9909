package com.ixdaro.database.datastore.private_.query.impl;

import com.ixdaro.database.datastore.private_.query.plan.condition.ICompiledConditionInstance;
import com.ixdaro.tech.records.api.IRecordReader;

/**
 * Procedure to perform a scan of records to retrieve the first rows matching a condition in a
 * partition (specialization of {@link ConditionScanProcedure} limited to n rows).
 *
 * <p>If the limit is negative or null, ie the query does not require limiting the result set, use a
 * {@link ConditionScanProcedure}.
 */
public class LimitConditionScanProcedure extends ConditionScanProcedure {

  /** Maximum number of matching rows to find before the scan stops. */
  protected final int limit;

  /** Number of matching rows found so far. */
  protected int rowsFound;

  /**
   * Constructor.
   *
   * @param condition Required parameter instance for the condition being evaluated in this
   *     procedure.
   * @param limit Maximum number of matching rows to find.
   * @param maxRows Capacity of the row set.
   */
  public LimitConditionScanProcedure(
      ICompiledConditionInstance condition, int limit, int maxRows) {
    super(condition, maxRows);
    // The scan stops as soon as the number of matches reaches this limit, so a zero limit would
    // mean stopping before any match could be recorded.
    assert limit != 0;
    this.limit = limit;
    this.rowsFound = 0;
  }

  @Override
  public boolean process(int row, IRecordReader extractor) {
    // The interruption check runs before the condition is evaluated, so an interrupted query never
    // records another row.
    testInterruption();
    boolean satisfies = condition.evaluate(extractor);
    if (satisfies) {
      result.get().set(row);
      rowsFound++;
    }
    // Returning false ends the scan of the partition once the limit is reached. For example, with
    // a limit of 2, the second matching row is recorded and then the scan stops.
    return rowsFound < limit;
  }
}
