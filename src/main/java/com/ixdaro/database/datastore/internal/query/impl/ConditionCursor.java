/*
 * Iterates over rows, yielding only those that satisfy a compiled condition, exposed in a narrower
 * read format. The rows come in batches from ConditionBatchRecordIterator. It flattens each batch
 * into full-format records with the condition flattener and evaluates the condition on every
 * record. It tags failing rows with Integer.MAX_VALUE and runs the read flattener only when at
 * least one row matched. The cursor pulls one matching record at a time into a spare full record.
 * It exposes that record through a field mapping, and transfer copies matches into a caller's
 * buffer.
 */
package com.ixdaro.database.datastore.internal.query.impl;

import com.ixdaro.database.datastore.private_.query.IRowsIterator;
import com.ixdaro.database.datastore.private_.query.impl.RowListFlattenerCursor;
import com.ixdaro.database.datastore.private_.query.plan.condition.ICompiledConditionInstance;
import com.ixdaro.database.datastore.private_.record.flatten.IRecordFlattener;
import com.ixdaro.tech.records.api.IRecordAcceptor;
import com.ixdaro.tech.records.api.IRecordFormat;
import com.ixdaro.tech.records.api.IRecordReader;
import com.ixdaro.tech.records.api.IWritableRecord;
import com.ixdaro.tech.records.api.IWritableRecordBlock;
import com.ixdaro.tech.records.internal.cursor.ACursor;
import com.ixdaro.tech.records.internal.impl.RecordReaderMapper;
import com.ixdaro.tech.records.internal.impl.Records;
import com.ixdaro.tech.records.internal.impl.WritableRecordBlockAcceptor;

/**
 * A cursor that evaluates a condition on each row it traverses.
 *
 */
public class ConditionCursor extends ACursor {

  protected final ConditionBatchRecordIterator batchIterator;

  protected final IRecordFormat readFormat;

  protected final IRecordFormat fullFormat;

  protected final ICompiledConditionInstance condition;

  protected final RecordReaderMapper currentRecord;

  /**
   * Row of the record exposed by getRecord; -1 until the first successful next().
   */
  protected int currentRow;

  /**
   * Row already fetched from the batch iterator but not yet consumed; equals currentRow once
   * next() has taken it.
   */
  protected int nextRow;

  /**
   * Spare full-format record swapped with the iterator's current record on each next(), so the
   * record backing currentRecord is not reused by the iterator.
   */
  protected IWritableRecord nextFulLRecord;

  public ConditionCursor(
      final IRowsIterator rows,
      final IRecordFormat readFormat,
      final IRecordFormat fullFormat,
      final int[] fieldMapping,
      final ICompiledConditionInstance condition,
      final IRecordFlattener conditionFlattener,
      final IRecordFlattener readFlattener) {
    super();
    final int batchSize = rows.size(16);
    this.batchIterator = new ConditionBatchRecordIterator(condition,
        conditionFlattener,
        readFlattener,
        fullFormat,
        rows,
        batchSize);
    this.fullFormat = fullFormat;
    this.readFormat = readFormat;
    this.condition = condition;
    // Presents the full record's fields in readFormat order according to fieldMapping.
    this.currentRecord = new RecordReaderMapper(readFormat, fieldMapping);
    this.nextFulLRecord = fullFormat.newRecord();
    this.nextRow = -1;
    this.currentRow = -1;
  }

  /**
   * Copies up to maxRows matching records into recordsBuffer, which must use readFormat, and their
   * row numbers into rowsBuffer, which needs room for maxRows entries; returns the count copied.
   */
  @Override
  public int transfer(final IWritableRecordBlock<? extends IRecordReader> recordsBuffer,
      final int[] rowsBuffer, final int maxRows) {

    assert this.readFormat.equals(recordsBuffer.getRecordFormat());
    int transfered = 0;
    final IRecordAcceptor acceptor = new WritableRecordBlockAcceptor(recordsBuffer, 0);

    recordsBuffer.ensureCapacity(maxRows);
    while (transfered < maxRows && next()) {
      final int row = getCurrentRow();
      assert row != -1;
      Records.transfer(getRecord(), acceptor);
      rowsBuffer[transfered] = row;
      transfered++;
    }

    return transfered;
  }

  @Override
  public boolean hasNext() {
    // A prefetched row exists when the rows differ: from -1/-1, doHasNext fetches row 5 and sets
    // nextRow to 5; after next() both are 5, so the next call fetches again.
    return this.currentRow != this.nextRow || doHasNext();
  }

  protected boolean doHasNext() {
    final ConditionBatchRecordIterator iter = this.batchIterator;
    final IRecordReader next = iter.next();
    if (next != null) {
      this.nextRow = iter.getCurrentRow();
      return true;
    }

    return false;
  }

  @Override
  public boolean next() {
    if (hasNext()) {
      // Takes the iterator's current record and gives it the spare one in exchange.
      this.nextFulLRecord = this.batchIterator.swapCurrentRecord(this.nextFulLRecord);
      this.currentRecord.setUnderlying(this.nextFulLRecord);
      this.currentRow = this.nextRow;
      return true;
    } else {
      return false;
    }
  }

  @Override
  public IRecordReader getRecord() {
    ensureNext();
    return this.currentRecord;
  }

  @Override
  public int getCurrentRow() {
    ensureNext();
    return this.currentRow;
  }

  /**
   * Rejects getRecord and getCurrentRow before next() has succeeded once.
   */
  protected void ensureNext() {
    if (this.currentRow == -1) {
      throw new IllegalStateException("next should have been called");
    }
  }

  @Override
  public void close() {
    // No resources to close here
  }

  protected static class ConditionBatchRecordIterator
      extends RowListFlattenerCursor.ABatchRecordIterator {

    protected final IRecordFlattener readFlattener;

    protected final ICompiledConditionInstance condition;

    protected int[][] currentRowStack;

    public ConditionBatchRecordIterator(
        final ICompiledConditionInstance condition,
        IRecordFlattener conditionFlattener,
        final IRecordFlattener readFlattener,
        IRecordFormat fullFormat,
        final IRowsIterator rows, int rowBatchLength) {
      super(conditionFlattener, fullFormat, rows, rowBatchLength);
      this.readFlattener = readFlattener;
      this.condition = condition;
    }

    @Override
    public IRecordReader next() {
      //main loop
      while (true) {
        // More records remain in the current batch when the position is below its last index.
        if (this.currentPosition < this.currentBatchSize - 1) {
          this.currentPosition++;

          // Integer.MAX_VALUE is the tag flattenRead writes for rows whose condition was false;
          // those are skipped.
          if (getCurrentRow() != Integer.MAX_VALUE) {// no row tagged as evaluated to false
            return this.blockFull.getRecord(this.currentPosition);
          }

        } else {
          // Keeps loading batches until one reports a match; returns null only once loading fails
          // and no rows remain.
          while (!flushNextBatch()) {
            if (!this.rows.hasNextRow()) {
              return null;
            }
          }
        }
      }
    }

    @Override
    protected void flattenCondition() {
      // flatten the records needed to evaluate the condition
      this.currentRowStack =
          this.conditionflattener.flatten(this.rowBatch,
              this.currentBatchSize,
              this.blockFull,
              this.currentRowStack);
    }


    @Override
    protected boolean flattenRead() {
      // Evaluates the condition on every condition-flattened record and marks each failing row in
      // rowBatch with Integer.MAX_VALUE. Read flattening runs only if something matched. Otherwise
      // it returns false so next() loads another batch.
      int idx = 0;
      int matched = 0;
      for (; idx < this.currentBatchSize; idx++) {
        final IRecordReader toEval = this.blockFull.getRecord(idx);
        if (this.condition.evaluate(toEval)) {
          matched++;
        } else {
          // false condition
          this.rowBatch[idx] = Integer.MAX_VALUE;
        }
      }

      if (matched > 0) {
        //flatten rows to read
        this.readFlattener.flatten(this.rowBatch,
            idx,
            this.blockFull,
            this.currentRowStack);
        return true;
      }

      return false;
    }

  }

  @Override
  public IRecordFormat getRecordFormat() {
    // Matches the format asserted on the buffer in transfer.
    return this.readFormat;
  }
}
