package com.ixdaro.database.datastore.private_.index.impl;

import com.ixdaro.tech.bitmap.internal.IBitmap;
import com.ixdaro.tech.bitmap.internal.IClearableBitmap;
import com.ixdaro.tech.chunks.internal.memory.impl.ActiveCollector;
import com.ixdaro.tech.chunks.internal.pool.impl.ATasksPerNumaNode;
import com.ixdaro.tech.chunks.internal.pool.impl.TasksPerNumaNode;
import com.ixdaro.tech.chunks.internal.query.plan.impl.ResultMerger;
import com.ixdaro.tech.core.internal.util.LazyObject;
import com.ixdaro.tech.mvcc.internal.array.IIntegerArray;
import com.ixdaro.tech.mvcc.internal.array.IWritableIntegerArray;
import com.ixdaro.tech.mvcc.internal.array.impl.MultiVersionIntegerArray;
import com.ixdaro.tech.mvcc.internal.structure.IMultiVersionTreeRewriting;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.DefaultMemoryStatistic;

import java.util.function.BiConsumer;
import java.util.function.Supplier;

import lombok.Getter;

/**
 * Linked index allowing the delete of entries.<br>
 * During a delete, a flag is added to the value of the indexed row to mark the previous entry as
 * deleted. On retrieval, values flagged as removed will be simply ignored.
 *
 */
public class LazyDeleteLinkedIndexBase
    implements IMultiVersionTreeRewriting<LazyDeleteLinkedIndexBase> {

  /** Mask of the integer determining if a row is deleted or not. */
  protected static final int DELETED_MASK = 0x80000000;

  /** Mask of the integer giving the row number. */
  protected static final int VALUE_MASK = 0x7FFFFFFF;

  /** Index linking a row to the previous update ot the same row. */
  @Getter
  protected final MultiVersionIntegerArray linkedIndex;

  /** Indirection link between the actual key and the row containing the last update for the key. */
  @Getter
  protected final MultiVersionIntegerArray keyMapping;

  /**
   * Constructor.
   *
   * @param keyMapping  Indirection link between key and row
   * @param linkedIndex Index mapping each row to the previous update of the same row
   */
  public LazyDeleteLinkedIndexBase(
      final MultiVersionIntegerArray keyMapping,
      final MultiVersionIntegerArray linkedIndex) {
    this.keyMapping = keyMapping;
    this.linkedIndex = linkedIndex;
  }

  /**
   * These fence helpers are shared by subclasses that read the linked arrays.
   */
  protected static Object acquireFence() {
    return ActiveCollector.acquireFastFence();
  }

  protected static void releaseFence(Object fence) {
    ActiveCollector.releaseFastFence(fence);
  }

  public ATasksPerNumaNode compress(final boolean destroyOnly) {
    // Starting from an empty task set lets both arrays be merged the same way.
    ATasksPerNumaNode task = TasksPerNumaNode.empty();
    task.merge(linkedIndex.compress(destroyOnly));
    task.merge(keyMapping.compress(destroyOnly));
    return task;
  }

  public Runnable destroy() {
    return ActiveCollector.merge(linkedIndex.destroy(), keyMapping.destroy());
  }

  public void drop() {
    this.linkedIndex.drop();
    this.keyMapping.drop();
  }

  /**
   * Checks whether a row is valid.
   *
   * @param row Row to check.
   *
   * @return {@code true} if the row is valid, {@code false} otherwise
   */
  protected static boolean isValid(final int row) {
    // A valid row has the sign bit clear. markDeleted sets that bit, which makes the value
    // negative.
    return row >= 0;
  }

  /**
   * Unmasks the value of the linked list.
   *
   * @param value Value to unmask.
   *
   * @return Unmasked value.
   */
  protected static int unmask(final int value) {
    // Drops the deleted flag and keeps the link. For example, 0x80000005 unmasks to 5.
    return value & VALUE_MASK;
  }

  /**
   * Marks a row entry as deleted in the linked index.
   *
   * @param value Value to mark.
   *
   * @return Marked value.
   */
  protected static int markDeleted(final int value) {
    return value | DELETED_MASK;
  }

  /**
   * Changes the masked value.
   *
   * @param value  Value of the index.
   * @param masked Unmasked value to replace in the index.
   *
   * @return value with the linked value changed to {@code masked}
   */
  protected static int changeMasked(final int value, final int masked) {
    // Keeps the deleted flag and replaces the link. For example, (0x80000005, 3) gives 0x80000003.
    // masked must lie in 0..0x7FFFFFFF, because + would otherwise spill into the flag bit.
    return (value & DELETED_MASK) + masked;
  }

  /**
   * Gets the array of updated row for a specific key.
   *
   * @param array    Linked index.
   * @param mappings Mapping keys to their last update.
   * @param key      Key to look up.
   * @return The mappings.
   */
  protected static IBitmap getValues(final IIntegerArray array, final IIntegerArray mappings, final int key) {
    final LazyObject<IClearableBitmap> result = ResultMerger.createLazyClearableBitmap();
    fetchValues(array, mappings, key, result);
    return result.getValue();
  }

  /**
   * Fills a result supplier with the array of updated row for a specific key.
   *
   * @param array    Linked index.
   * @param mappings Mapping keys to their last update.
   * @param key      Key to look up.
   * @param result   Result supplier to fill with the mappings.
   */
  protected static void fetchValues(
      final IIntegerArray array,
      final IIntegerArray mappings,
      final int key,
      final Supplier<IClearableBitmap> result) {

    // LastRow is the row indexed in the delegate that points to the last update of the record
    // as well as a link to the row of the previous update etc.
    // It can be invalid.
    final int lastRow = mappings.getValue(key);

    // The key was never indexed, so the result is left untouched.
    if (lastRow == mappings.getEmptyValue()) {
      return;
    }

    // First row to consider (last update)
    int row = lastRow;

    // Walks back from the latest row. Each entry's low 31 bits link to the previous row of the
    // same key, and the first row links to itself. For example, with rows 2, 5 and 9,
    // mappings[key]=9, array[9]=5, array[5]=2 and array[2]=2. If row 5 is marked deleted, only
    // rows 9 and 2 are set.
    while (true) {
      final int value = array.getValue(row);

      assert value != array.getEmptyValue() : "Row has now value. Corrupted link list of " + key;

      if (isValid(value)) {
        result.get().set(row);
      }

      final int previousRow = unmask(value);

      // When several rows have the same value, they are linked.
      // When reaching the end of a list the linked value (which is changed into the previous row)
      // is the same.
      if (previousRow == row) {
        // End of the list
        return;
      }

      // Strictly decreasing rows guarantee the walk ends. This is checked only when assertions are
      // enabled.
      assert previousRow < row : "Rows should be decreasing";

      // Let's continue with previous row
      row = previousRow;
    }
  }

  /**
   * Relinks the rows of a key so that valid rows point directly to the previous valid row,
   * skipping the invalid ones.
   *
   * @param array   Index array of the keys to rows.
   * @param lastRow Latest row updating the key.
   * @return the highest valid row of the list, or {@link Integer#MAX_VALUE} if there is none
   */
  protected static int relink(
      final IWritableIntegerArray array,
      final int lastRow) {

    // Integer.MAX_VALUE means no valid row has been seen yet, and it is also the result when every
    // row is invalid.
    int highestValidRow = Integer.MAX_VALUE;
    int previousValidRow = -1;

    // First row to consider (last update)
    int row = lastRow;
    int countInvalidRows = 0;

    while (true) {
      final int value = array.getValue(row);

      if (isValid(value)) {
        if (highestValidRow == Integer.MAX_VALUE) {
          highestValidRow = row;
        } else {
          assert previousValidRow != -1;

          // Do not set the value if it is already the last valid row:
          // - less updates
          // - allows multi-version
          if (0 < countInvalidRows) {
            // Links between adjacent valid rows are already correct and are not rewritten. For
            // example, 9 valid, 5 deleted, 2 valid gives array[9]=2.
            array.set(previousValidRow, row);
          }
        }
        previousValidRow = row;
        countInvalidRows = 0;
      } else {
        countInvalidRows++;
      }

      final int nextRow = unmask(value);

      if (nextRow == row) {
        // Points the end of the list (the first value in the index) to itself for multi-version
        if (!isValid(value) && previousValidRow >= 0) {
          // When the list ends in invalid rows, the last valid row becomes the self-linked end.
          // For example, 9 valid, 5 deleted, 2 deleted gives array[9]=9, and the method returns 9.
          array.set(previousValidRow, previousValidRow);
        }
        return highestValidRow;
      }

      row = nextRow;
    }
  }

  /**
   * Retrieves the memory statistic of the index.
   *
   * @param version The current version (or {@code null} if the base is the current version)
   * @return The computed statistic.
   */
  public AMemoryStatistic getMemoryStatistic(final LazyDeleteLinkedIndexVersion version) {
    final AMemoryStatistic mappingStat;
    final AMemoryStatistic delegateStat;
    // A null version means this base is current, so its own arrays are measured.
    if (version != null) {
      mappingStat = version.keyMappingVersion.getMemoryStatistic();
      delegateStat = version.linkedIndexVersion.getMemoryStatistic();
    } else {
      mappingStat = this.keyMapping.getMemoryStatistic();
      delegateStat = this.linkedIndex.getMemoryStatistic();
    }

    // Only the key mapping statistic is renamed, to "Mapping".
    return new DefaultMemoryStatistic.Builder()
        .withChildren(delegateStat, mappingStat.setName("Mapping"))
        .withCreatorClasses(this.getClass())
        .build();
  }

  @Override
  public LazyDeleteLinkedIndexBase spawnMultiVersionTree(
      final BiConsumer<Object, Object> baseConsumer) {
    // The key mapping is spawned before the linked index, and the consumer then receives this pair
    // last.
    final LazyDeleteLinkedIndexBase newBase = new LazyDeleteLinkedIndexBase(
        this.keyMapping.spawnMultiVersionTree(baseConsumer),
        this.linkedIndex.spawnMultiVersionTree(baseConsumer));

    baseConsumer.accept(this, newBase);

    return newBase;
  }
}
