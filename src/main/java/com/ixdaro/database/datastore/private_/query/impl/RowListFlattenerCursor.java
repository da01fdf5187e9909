package com.ixdaro.database.datastore.private_.query.impl;

import com.ixdaro.database.datastore.private_.query.IRowsIterator;
import com.ixdaro.database.datastore.private_.record.flatten.IRecordFlattener;
import com.ixdaro.tech.records.api.IRecordFormat;
import com.ixdaro.tech.records.api.IRecordReader;
import com.ixdaro.tech.records.api.IWritableRecord;
import com.ixdaro.tech.records.api.IWritableRecordBlock;
import com.ixdaro.tech.records.internal.block.RecordBlock;
import com.ixdaro.tech.records.internal.cursor.ACursor;

/**
 * {@link ACursor} implementation which uses a {@link IRowsIterator} and a
 * {@link IRecordFlattener} to iterate over the flattened versions of the rows of a list.
 */
public class RowListFlattenerCursor extends ACursor {

  /** Batch that will flatten records */
  protected final BatchRecordIterator batchIterator;

  /**
   * Flattened format of the current record.
   */
  protected final IRecordFormat format;

  /**
   * Row id of the current record.
   */
  protected int currentRow;

  /**
   * Current record
   */
  protected IRecordReader currentRecord;

  /**
   * @param rowsIterator
   *     row list to iterate
   * @param format
   *     flatten format
   * @param flattener
   *     flattener to use to transform the rows
   */
  public RowListFlattenerCursor(
      final IRowsIterator rowsIterator, final IRecordFormat format, final IRecordFlattener flattener) {
    super();
    this.format = format;
    // The batch holds at most 16 rows, and fewer when the iterator holds fewer. For example, a
    // list of 5 rows gives a batch of 5.
    int batchSize = rowsIterator.size(16);
    batchIterator = new BatchRecordIterator(flattener, format, rowsIterator, batchSize);
    // -1 means next has not been called yet; ensureNext checks for it.
    currentRow = -1;
  }

  @Override
  public int transfer(IWritableRecordBlock<? extends IRecordReader> recordsBuffer,
      int[] rowsBuffer, int maxRows) {
    // Copy remaining rows of the current batch
    BatchRecordIterator batchIter = batchIterator;
    IRowsIterator rowsList = batchIterator.rows;
    // Rows already batched but not yet returned are copied first, then new rows are pulled from
    // the iterator, so row order is kept. Rows handed out here are never returned by next.
    int numRowsToPrefetch = batchIter.transferBatchedRows(rowsBuffer, maxRows);
    // Fill batch until limit is reached
    while (rowsList.hasNextRow() && numRowsToPrefetch < maxRows) {
      rowsBuffer[numRowsToPrefetch++] = rowsList.nextRow();
    }
    // Flatten
    batchIterator.conditionflattener.flatten(rowsBuffer, numRowsToPrefetch, recordsBuffer);
    return numRowsToPrefetch;
  }

  @Override
  public IRecordReader getRecord() {
    ensureNext();
    return currentRecord;
  }

  @Override
  public IRecordFormat getRecordFormat() {
    return format;
  }

  @Override
  public boolean hasNext() {
    // True while the current batch has unread records or the iterator still has rows.
    return batchIterator.hasNext();
  }

  @Override
  public int getCurrentRow() {
    ensureNext();
    return currentRow;
  }

  /**
   * Throws an {@link IllegalStateException} if not {@link #next()} has been yet called.
   */
  protected void ensureNext() {
    if (currentRow == -1) {
      throw new IllegalStateException("next should have been called");
    }
  }

  /**
   * Go to the following record.
   *
   * @return true if next was successful, false otherwise
   */
  @Override
  public boolean next() {
    if (hasNext()) {
      // The row is read after next so that it matches the record just returned.
      currentRecord = batchIterator.next();
      currentRow = batchIterator.getCurrentRow();
      return true;
    }
    return false;
  }

  @Override
  public void close() {}

  /** Batch iterator that flatten records in batches */
  public static class BatchRecordIterator extends ABatchRecordIterator {

    /**
     * Constructor
     *
     * @param flattener used to flatten
     * @param recordFormat format of the record to produce
     * @param rows row ids to flatten
     * @param batch the size of a batch
     *
     */
    public BatchRecordIterator(IRecordFlattener flattener, IRecordFormat recordFormat, IRowsIterator rows,
        int batch) {
      super(flattener, recordFormat, rows, batch);
    }

    @Override
    public IRecordReader next() {
      // The position starts at Integer.MAX_VALUE, so the first call always fills a batch.
      if (!hasNextInBatch()) {
        flushNextBatch();
      }
      return nextFromBatch();
    }

    /**
     * Get the next record from the batch
     *
     * @return the record at the next position
     */
    protected IRecordReader nextFromBatch() {
      // The position is incremented first, so it points at the returned record. getCurrentRow and
      // swapCurrentRecord rely on this.
      currentPosition++;
      return blockFull.getRecord(currentPosition);
    }

    public boolean hasNext() {
      return hasNextInBatch() || rows.hasNextRow();
    }

    protected boolean hasNextInBatch() {
      // With 16 batched rows the positions run from 0 to 15. Once position 15 is reached this
      // returns false.
      return currentPosition < currentBatchSize - 1;
    }

    @Override
    protected void flattenCondition() {
      conditionflattener.flatten(rowBatch, currentBatchSize, blockFull);
    }

    @Override
    protected boolean flattenRead() {
      // True only when at least one row was batched.
      return currentBatchSize > 0;
    }

    /**
     * Copy remaining rows in batch to the given buffer
     *
     * @param rowBuffer buffer to fill with batch remaining content
     * @param maxRows max number of rows to transfer
     * @return number of rows transferred to buffer
     */
    public int transferBatchedRows(int[] rowBuffer, int maxRows) {
      int count = 0;
      // Each transferred row advances the position, so next will not return its record again.
      while (count < maxRows && hasNextInBatch()) {
        currentPosition++;
        rowBuffer[count++] = getCurrentRow();
      }
      return count;
    }
  }

  /** Base abstract class to handle batches */
  public abstract static class ABatchRecordIterator {

    protected final IRecordFlattener conditionflattener;

    /**
     * The wrapped rows to flatten.
     */
    protected final IRowsIterator rows;

    /**
     * Maximum number of rows this batch can hold.
     */
    protected final int batchSize;

    /**
     * Batches row ids.
     */
    protected final int rowBatch[];

    /**
     * Batched flattened record.
     */
    protected final RecordBlock blockFull;

    /**
     * Current number of rows batched by {@link #flushNextBatch()}
     */
    protected int currentBatchSize;

    /**
     * Current position into the current batch
     */
    protected int currentPosition;

    /**
     * Constructor
     *
     * @param flattener
     *     used to flatten
     * @param recordFormat
     *     format of the record to produce
     * @param rows
     *     row ids to flatten
     * @param batch
     *     the size of a batch
     *
     */
    protected ABatchRecordIterator(
        final IRecordFlattener flattener,
        final IRecordFormat recordFormat,
        final IRowsIterator rows,
        final int batch) {
      this.batchSize = batch;
      // The array is allocated once and reused for every batch.
      this.rowBatch = new int[batch];
      this.blockFull = new RecordBlock(recordFormat);
      this.rows = rows;
      this.conditionflattener = flattener;
      rewind();
    }

    /**
     * Rewinds this iterator to its original state.
     */
    public void rewind() {
      this.rows.rewind();
      // These sentinels make hasNextInBatch false until flushNextBatch runs.
      this.currentBatchSize = -1;
      this.currentPosition = Integer.MAX_VALUE;
    }

    /**
     * Swap the current record by another.
     *
     * @param newRecord
     *     the new record to swap with current one
     * @return the previous record
     */
    public IWritableRecord swapCurrentRecord(IWritableRecord newRecord) {
      return blockFull.swap(currentPosition, newRecord);
    }

    /**
     * Fill the batch with flatten records.
     *
     * @return true if one record or more have been flatten, false otherwise
     */
    protected boolean flushNextBatch() {
      int count = 0;
      // Stops at the batch size or when rows run out, so the last batch can be shorter.
      for (; count < this.batchSize && rows.hasNextRow(); count++) {
        this.rowBatch[count] = rows.nextRow();
      }

      this.currentBatchSize = count;

      // Flattens before the position is reset to -1, so the first nextFromBatch reads position 0.
      flattenCondition();
      this.currentPosition = -1;

      return flattenRead();
    }

    /**
     * @return next flatten record
     */
    public abstract IRecordReader next();

    /**
     * Flatten applying conditions.
     */
    protected abstract void flattenCondition();

    /**
     * Flatten applying requested read result fields.
     *
     * @return true if some elements have been flatten, false otherwise.
     */
    protected abstract boolean flattenRead();

    /**
     * @return Current flatten row
     */
    public int getCurrentRow() {
      // Only valid after a record of the current batch has been taken. Before that the position is
      // -1 or Integer.MAX_VALUE, which is outside the array.
      return this.rowBatch[currentPosition];
    }
  }

}
