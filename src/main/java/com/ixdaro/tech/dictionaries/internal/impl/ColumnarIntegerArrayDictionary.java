package com.ixdaro.tech.dictionaries.internal.impl;

import com.ixdaro.tech.bitmap.internal.IBitmap;
import com.ixdaro.tech.bitmap.internal.IIntIterator;
import com.ixdaro.tech.bitmap.internal.impl.ChunkedBitmap;
import com.ixdaro.tech.chunks.internal.chunkset.impl.AColumnChunkSet;
import com.ixdaro.tech.chunks.internal.chunkset.impl.ChunkFactory;
import com.ixdaro.tech.chunks.internal.chunkset.impl.ChunkSet;
import com.ixdaro.tech.chunks.internal.factory.IChunkCreator;
import com.ixdaro.tech.chunks.internal.factory.IChunkFactory;
import com.ixdaro.tech.chunks.internal.memory.impl.ActiveCollector;
import com.ixdaro.tech.chunks.internal.pool.impl.ATasksPerNumaNode;
import com.ixdaro.tech.chunks.internal.pool.impl.TasksPerNumaNode;
import com.ixdaro.tech.core.internal.util.UnsafeUtil;
import com.ixdaro.tech.dictionaries.internal.IFixedLengthIntegerArrayDictionary;
import com.ixdaro.tech.dictionaries.private_.impl.AbstractHash;
import com.ixdaro.tech.observability.api.memory.IMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;

import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.IntPredicate;

/**
 * Dictionary of fixed-length integer arrays stored column by column, using an open-addressing
 * scheme with linear probing.
 *
 */
public class ColumnarIntegerArrayDictionary extends AFixedLengthIntegerArrayDictionary
    implements IFixedLengthIntegerArrayDictionary {

  /**
   * Any insertion of a non-null value into this class should be protected by the fence/enlist/exec
   * scheme when the dictionary is transient.
   */
  protected final IntegerColumnChunkSet columns;

  /** The size of the chunks storing the columns. */
  protected final int chunkSize;

  /**
   * 32 * 1024 = 32768 rows per column chunk, used when no chunk size is given.
   */
  protected static final int DEFAULT_COLUMN_CHUNK_SIZE = 32 * 1024;

  public ColumnarIntegerArrayDictionary() {
    this(new String[0], true);
  }

  /**
   * Constructor.
   *
   * @param pointLength the length of the points to be stored.
   * @param chunkSize the size of the chunks to be allocated to store points.
   * @param isTransient whether the dictionary should be transient or shared.
   */
  public ColumnarIntegerArrayDictionary(int pointLength, int chunkSize, boolean isTransient) {
    // The point length is taken from the number of names, so names are generated only to fix the
    // column count.
    this(createGenericColumnNames(pointLength), chunkSize, isTransient);
  }

  public ColumnarIntegerArrayDictionary(String[] columnNames, boolean isTransient) {
    this(columnNames, DEFAULT_COLUMN_CHUNK_SIZE, isTransient);
  }

  /**
   * Constructor.
   *
   * @param columnNames the names of the fields.
   * @param chunkSize the size of the chunks to be allocated to store points.
   * @param isTransient whether the dictionary should be transient or shared.
   */
  public ColumnarIntegerArrayDictionary(String[] columnNames, int chunkSize, boolean isTransient) {
    super(columnNames.length, chunkSize, isTransient);
    this.columns = new IntegerColumnChunkSet(columnNames, chunkSize, isTransient);
    this.chunkSize = chunkSize;
  }

  protected static String[] createGenericColumnNames(int pointLength) {
    final var columnNames = new String[pointLength];
    for (int i = 0; i < pointLength; i++) {
      columnNames[i] = "dictionary column " + i;
    }
    return columnNames;
  }

  @Override
  public boolean supportConcurrentReads() {
    return false;
  }

  @Override
  public boolean supportConcurrentWrites() {
    return false;
  }

  @Override
  public int getColumnCount() {
    return getPointLength();
  }

  public int getChunkSize() {
    return chunkSize;
  }

  @Override
  public int readHashCode(int keyRow) {
    // The hash of a row sits in the extra column at index pointLength, right after the
    // coordinates, where storeKey writes it.
    return this.columns.readInt(keyRow, pointLength);
  }

  protected int computeCapacity() {
    if (pointLength == 0) {
      // Cannot resize the dictionary with an empty column because we need at least one chunk
      // for the hashes.
      return 1;
    }
    // Otherwise the key capacity follows whatever the column chunk set has allocated, which may
    // exceed the requested capacity.
    return columns.capacity();
  }

  @Override
  public int keyCapacity() {
    return capacity;
  }

  @Override
  protected void expandKeys(final int capacity) {
    columns.ensureCapacity(capacity);
    this.capacity = computeCapacity();
    // The order is recomputed from the new capacity so it stays consistent with it.
    this.order = UnsafeUtil.getOrder(this.capacity);
  }

  @Override
  public AbstractHash.HashTable createHashTable(final long capacity) {
    return createBufferHashTable(capacity);
  }

  @Override
  public ColumnarIntegerArrayDictionary deepCopy() {
    throw new UnsupportedOperationException();
  }
  
  /**
   * Copies this dictionary without the rows found to be unselected given the input selection,
   * hence reducing the size of the cloned dictionaries and page chunk sets.
   *
   * @param selection bitmap selection of valid points. Unselected points will not be copied.
   * @return a copy of the array dictionary
   */
  public ColumnarIntegerArrayDictionary clone(final ChunkedBitmap selection) {
    // The clone keeps the column names, chunk size and transient flag, so it has the same layout.
    final var clone =
        new ColumnarIntegerArrayDictionary(
            this.columns.columnNames, this.chunkSize, this.isTransient);
    final int size = size();
    final int newSize = computeNewSize(selection);
    clone.expandKeys(newSize);

    // The bound includes pointLength so the stored hashes are copied with the coordinates and need
    // not be recomputed. Selected rows are packed in their original order: with size 5 and rows
    // {0, 2, 3} selected, they become rows 0, 1 and 2.
    for (int column = 0; column <= this.pointLength; column++) {
      int position = 0;
      for (int p = 0; p < size; ++p) {
        if (selection.get(p)) {
          clone.columns.writeInt(position++, column, this.columns.readInt(p, column));
        }
      }
    }
    clone.setSize(newSize);

    // This finds the smallest power of two whose half is at least newSize, so the table is at most
    // half full and probing always finds a free slot. For newSize 5 the length is 16; for newSize
    // 4 it is 8; for newSize 0 it is 1.
    long hashTableLength = 1L;
    while ((hashTableLength >> 1) < newSize) {
      hashTableLength <<= 1;
    }
    clone.hashTable = this.createHashTable(hashTableLength);
    // Populate the hash table with new keys and new address
    int p = 0;
    while (p < newSize) {
      final int hash = clone.readHashCode(p);
      final AbstractHash.HashTable hashTable = clone.hashTable;
      final int mask = hashTable.mask();

      // Linear probing: the mask wraps the slot back to 0, and -1 marks a free slot. No key
      // comparison is done, because each row is inserted exactly once.
      int slot = hash & mask;
      while (true) {
        final int recordedAddress = hashTable.read(slot);
        if (recordedAddress == -1) {
          hashTable.write(slot, p);
          break;
        } else {
          slot++;
          slot &= mask;
        }
      }
      ++p;
    }
    return clone;
  }

  /**
   * Computes the size of this dictionary if it were to be cloned with the given row selection.
   *
   * @param selection A bitmap of point ids to be cloned.
   * @return The new size.
   */
  private int computeNewSize(final ChunkedBitmap selection) {
    final int size = size();
    int newSize = size;
    for (int p = 0; p < size; ++p) {
      // Only rows in [0, size) are counted, so selected bits at or beyond size are ignored.
      if (!selection.get(p)) {
        --newSize;
      }
    }
    return newSize;
  }

  @Override
  public int[] readKey(int row, final int[] mapping) {
    final int[] coordinates = new int[this.pointLength];
    // This inverts the mapped storeKey: column i goes to position mapping[i]. With mapping {2, 0,
    // 1}, column 0 lands in coordinates[2].
    for (int i = 0; i < this.pointLength; ++i) {
      coordinates[mapping[i]] = this.columns.readInt(row, i);
    }
    return coordinates;
  }

  @Override
  public AMemoryStatistic getMemoryStatistic(
      IInternalMemoryMonitored.IMemoryCollector blockIdsCollector) {
    return DictionaryUtil.createDefaultMemoryStatistics(this)
        .withChild(super.getMemoryStatistic(blockIdsCollector).setName("HashTable"))
        .withChild(columns.getMemoryStatistic(blockIdsCollector).setName("Columns"))
        .build();
  }

  public long getTotalMemoryFootprint() {
    final IMemoryStatistic memoryStatistic = getMemoryStatistic();
    // The footprint counts both on-heap and off-heap retained memory.
    return memoryStatistic.getRetainedOnHeap() + memoryStatistic.getRetainedOffHeap();
  }

  @Override
  public void destroy() {
    // The column destroyers are handed to the collector instead of being run here.
    ActiveCollector.INSTANCE.register(this.columns.destroy());
  }

  @Override
  public ATasksPerNumaNode compress(final boolean destroyOnly) {
    // Nothing needs compressing when the dictionary is only being destroyed.
    if (destroyOnly) {
      return TasksPerNumaNode.empty();
    }

    // Only the first size() rows are compressed, and this runs as a scheduled task rather than
    // immediately.
    return new TasksPerNumaNode().add(() -> this.columns.compress(size(), false));
  }

  @Override
  public int readCoordinate(int pointPosition, final int coordinateIndex) {
    return this.columns.readInt(pointPosition, coordinateIndex);
  }

  @Override
  public void transferCoordinates(
      final int pointPosition, final int[] output) {
    this.columns.transferCoordinates(pointPosition, output);
  }

  @Override
  public void transferCoordinates(
      final int pointPosition, final int[] columnOrder, final int[] output) {
    this.columns.transferCoordinates(pointPosition, columnOrder, output);
  }

  @Override
  protected boolean equals(final int[] key, int row, final int[] mapping) {
    // Column c is compared with key[mapping[c]], the same layout the mapped storeKey writes.
    for (int c = 0; c < pointLength; ++c) {
      if (readCoordinate(row, c) != key[mapping[c]]) {
        return false;
      }
    }
    return true;
  }

  @Override
  protected boolean equals(final int[] key, int row) {
    for (int c = 0; c < pointLength; ++c) {
      if (readCoordinate(row, c) != key[c]) {
        return false;
      }
    }
    return true;
  }

  @Override
  protected void storeKey(int row, final int[] key, int hash, final int[] mapping) {
    // The hash goes into the extra column so readHashCode can rebuild hash tables without reading
    // the coordinates, as clone does.
    this.columns.writeInt(row, pointLength, hash);
    for (int c = 0; c < pointLength; ++c) {
      this.columns.writeInt(row, c, key[mapping[c]]);
    }
  }

  @Override
  protected void storeKey(int row, int[] key, int hash) {
    this.columns.writeInt(row, pointLength, hash);
    for (int c = 0; c < pointLength; ++c) {
      this.columns.writeInt(row, c, key[c]);
    }
  }

  public static class IntegerColumnChunkSet extends AColumnChunkSet {

    /**
     * The names of this dictionary's field. In our case, columns are plain integer pointers, hence
     * this is simply used to name columns and to measure this dictionary's point length.
     */
    protected final String[] columnNames;

    protected final boolean isTransient;

    /**
     * Constructor.
     *
     * @param columnNames the names of the fields.
     * @param chunkSize the size of the chunks to be allocated to store points.
     * @param isTransient whether the dictionary should be transient or shared.
     */
    public IntegerColumnChunkSet(String[] columnNames, int chunkSize, boolean isTransient) {
      super(chunkSize);
      this.columnNames = columnNames;
      this.isTransient = isTransient;
    }

    /**
     * Transfer only some coordinates from a given position in the dictionary to a given array.
     *
     * @param key the row position to read.
     * @param coordinateFilter an array of coordinate indices to be read.
     * @param coordinates an array to hold the results.
     */
    public void transferCoordinates(
        final int key, final int[] coordinateFilter, final int[] coordinates) {

      // Output slot i receives coordinate coordinateFilter[i], so coordinates must be at least as
      // long as the filter.
      for (int i = 0; i < coordinateFilter.length; ++i) {
        coordinates[i] = readInt(key, coordinateFilter[i]);
      }
    }

    /**
     * Transfers the coordinates of a key to an array.
     *
     * @param key the row position to read.
     * @param coordinates the array to be filled with the coordinates present at the given key
     *     position.
     */
    public void transferCoordinates(final int key, final int[] coordinates) {

      // The length of coordinates decides how many columns are read, starting at column 0.
      for (int i = 0; i < coordinates.length; ++i) {
        coordinates[i] = readInt(key, i);
      }
    }

    /**
     * Transfers several coordinates for several key positions at the same time.
     *
     * @param coordinateFilter An array of coordinate indices to be read.
     * @param keys An array of contiguous pairs of key indices identifying ranges [keys[i],
     *     keys[i+1][ in the dictionary.
     * @param nbPoints The number of points to be considered, must be less than or equal to the size
     *     of the <code>points</code> array
     * @param points The array to which coordinates will be written. must be sized at least for
     *     nbPoints rows.
     */
    public void transferPoints(
        final int[] coordinateFilter,
        final int[] keys,
        final int nbPoints,
        final int[][] points) {
      final int numCoords = coordinateFilter.length;

      // The loop goes column by column, so each column is scanned across all points in one pass.
      for (int j = 0; j < numCoords; ++j) {
        final int c = coordinateFilter[j];

        for (int i = 0; i < nbPoints; ++i) {
          // Only the even entries of keys are read: point i uses row keys[2 * i], so point 3 reads
          // keys[6].
          final int pointRow = keys[i << 1];
          points[i][j] = readInt(pointRow, c);
        }
      }
    }

    @Override
    protected ChunkSet allocateChunkSet() {
      // Each chunkset reserves its last chunk to store the hash codes of the rows.
      return new ChunkSet(createChunkFactories(), 1 << chunkOrder, columnNames.length + 1);
    }

    @Override
    protected Runnable onDestroyCallback(int chunkSetId) {
      return ActiveCollector.EMPTY_CLEANER;
    }

    @Override
    protected TIntList getOffHeapVectorFields() {
      // The list is empty (capacity 0, with Integer.MIN_VALUE as its no-entry value), so no field
      // is declared an off-heap vector.
      return new TIntArrayList(0, Integer.MIN_VALUE);
    }

    @Override
    protected IChunkFactory<?>[] createChunkFactories() {
      // There is one factory per coordinate column plus one for the hash column, matching the
      // column count used in allocateChunkSet.
      final IChunkFactory<?>[] result = new IChunkFactory[columnNames.length + 1];
      for (int i = 0; i < columnNames.length; i++) {
        // Columns are positive integers
        result[i] =
            new ChunkFactory<>(
                isTransient, null,
                (allocator, allocationSettings, size) -> allocator.allocateChunkPositiveInteger(size, 0));
      }
      // We still treat hash as signed integers
      result[columnNames.length] =
          new ChunkFactory<>(isTransient, null, IChunkCreator.INT_CHUNK_CREATOR);
      return result;
    }

    @Override
    protected IntPredicate freeRowPredicate(int chunkId) {
      // No row is ever reported as free.
      return row -> false;
    }

    /**
     * Reads the content of an integer that was written at the given position.
     *
     * @param rowPosition The position of the row to read.
     * @param field the field to read.
     * @return the integer read.
     */
    public int readInt(int rowPosition, int field) {
      // Fencing is requested only for a shared dictionary; transient reads skip it.
      ActiveCollector.needsFencing(!this.isTransient);
      // The high bits select the chunk and the low bits give the row within it. With chunkOrder
      // 15, row 40000 is chunk 1, offset 7232.
      return this.chunks[rowPosition >>> chunkOrder].readInt(rowPosition & chunkMask, field);
    }

    /**
     * Writes an integer at the given position.
     *
     * @param rowPosition The position of the row to write.
     * @param field the field to write.
     * @param value the integer to write.
     */
    public void writeInt(int rowPosition, int field, int value) {
      // Writes do no fencing themselves; on a shared dictionary the caller must provide it, as the
      // columns field requires.
      this.chunks[rowPosition >>> chunkOrder].writeInt(rowPosition & chunkMask, field, value);
    }

    /**
     * Destroys and clears the internal content of this allocator. These methods should be called
     * when chunks must be removed from memory.
     */
    public Runnable destroy() {
      final List<Runnable> destroyers = new ArrayList<>(this.chunks.length);
      for (final ChunkSet chunkSet : this.chunks) {
        destroyers.add(chunkSet.destroy());
      }
      return ActiveCollector.merge(destroyers);
    }

    @Override
    protected String getColumnName(int column) {
      // Index columnNames.length is the extra hash column.
      if (column < columnNames.length) {
        return columnNames[column];
      }
      // Otherwise, this is the extra column storing the hashes of the rows
      return "hashes";
    }
  }

  public void findRowsEqualToInColumn(
      final int field, final int value, IIntIterator candidates, IBitmap out) {
    // The value is boxed because the column search takes an Object.
    columns.findRowsEqualToInColumn(field, Integer.valueOf(value), candidates, out);
  }

  public void findRowsEqualToInColumn(
      final int field, final Object value, int size, IBitmap out) {
    columns.findRowsEqualToInColumn(field, value, size, out);
  }

  public void findRowsInSetInColumn(
      int field, Set<Object> valueSet, IIntIterator candidates,
      IBitmap out) {
    columns.findRowsInSetInColumn(field, valueSet, candidates, out);
  }

  public void findRowsInSetInColumn(
      int field, Set<Object> valueSet, int size, IBitmap out) {
    columns.findRowsInSetInColumn(field, valueSet, size, out);
  }
}
