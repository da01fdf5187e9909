/*
 * Matches a record when its field at the index fixed at construction is null, checked through the
 * reader passed to evaluate.
 */
package com.ixdaro.database.datastore.private_.query.impl;

import com.ixdaro.database.datastore.private_.query.plan.condition.ICompiledConditionInstance;
import com.ixdaro.tech.records.api.IRecordReader;

/** A compiled instance of a "is null" condition. */
public class NullCompiledConditionInstance implements ICompiledConditionInstance {
  protected final int fieldIndex;

  public NullCompiledConditionInstance(int fieldIndex) {
    this.fieldIndex = fieldIndex;
  }

  @Override
  public boolean evaluate(IRecordReader recordReader) {
    return recordReader.isNull(fieldIndex);
  }

  /**
   * Always false, since whether a record matches is only known by reading its field value.
   */
  @Override
  public boolean willNeverMatch() {
    return false;
  }
}
