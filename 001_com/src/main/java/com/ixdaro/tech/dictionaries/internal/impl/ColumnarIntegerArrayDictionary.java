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
 * Fixed-length point dictionary, stored column-wise.
 */
public class ColumnarIntegerArrayDictionary extends AFixedLengthIntegerArrayDictionary
        implements IFixedLengthIntegerArrayDictionary {

    /** The data points. */
    protected final IntegerColumnChunkSet columns;

    /** Size of the chunks of the columns. */
    protected final int chunkSize;

    /** Default size of each chunk. */
    protected static final int DEFAULT_COLUMN_CHUNK_SIZE = 32 * 1024;

    /**
     * Creates a transient dictionary without column names.
     */
    public ColumnarIntegerArrayDictionary() {
        this(new String[0], true);
    }

    /**
     * Creates a dictionary with a specified point length.
     *
     * @param pointLength   The expected length of points to put in the dictionary.
     * @param chunkSize     The size of each chunk.
     * @param isTransient   Whether the dictionary is transient.
     */
    public ColumnarIntegerArrayDictionary(
            final int pointLength,
            final int chunkSize,
            final boolean isTransient) {
        this(createGenericColumnNames(pointLength), chunkSize, isTransient);
    }

    /**
     * Creates a dictionary with the default storing chunk size.
     *
     * @param columnNames The names of the columns.
     * @param isTransient Whether the dictionary is transient.
     */
    public ColumnarIntegerArrayDictionary(
            final String[] columnNames,
            final boolean isTransient) {
        this(columnNames, DEFAULT_COLUMN_CHUNK_SIZE, isTransient);
    }

    /**
     * Creates a dictionary.
     *
     * @param columnNames The names of the columns.
     * @param chunkSize   Size of the storing chunk.
     * @param isTransient Whether the dictionary is transient.
     */
    public ColumnarIntegerArrayDictionary(
            final String[] columnNames,
            final int chunkSize,
            final boolean isTransient) {
        // The chunk size is given both to the parent and to the column store. The store holds one
        // column per coordinate plus one trailing column for hashes.
        super(columnNames.length, chunkSize, isTransient);
        // the column dedicated to the hash codes and the other ones to the points values.
        this.columns = new IntegerColumnChunkSet(columnNames, chunkSize, isTransient);
        this.chunkSize = chunkSize;
    }

    /**
     * Computes default column names from a point length.
     *
     * @param pointLength The expected length of points to put in the dictionary.
     */
    protected static String[] createGenericColumnNames(final int pointLength) {
        // Example: pointLength 3 gives "dictionary column 0", "dictionary column 1" and
        // "dictionary column 2". A length of 0 gives an empty array.
        final String[] columnNames = new String[pointLength];
        for (int i = 0; i < pointLength; i++) {
            columnNames[i] = "dictionary column " + i;
        }
        return columnNames;
    }

    @Override
    public boolean supportConcurrentReads() {
        // Both concurrency flags are false, so callers must serialise reads and writes on this
        // dictionary.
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
    public int readHashCode(final int position) {
        // The hash is kept in column index pointLength, just after the coordinates.
        return columns.readInt(position, pointLength);
    }

    /**
     * With pointLength 0 every key is the empty array, so one slot is enough whatever the column
     * store holds.
     */
    protected int computeCapacity() {
        if (pointLength == 0) {
            // one single array to dictionarize, no need to expand.
            return 1;
        }
        return columns.capacity();
    }

    @Override
    public int keyCapacity() {
        return capacity;
    }

    @Override
    protected void expandKeys(final int capacity) {
        // The capacity is read back from the store rather than taken from the argument, because
        // the store may grant more than was asked. The order is then derived from that actual
        // capacity.
        columns.ensureCapacity(capacity);
        this.capacity = computeCapacity();
        order = UnsafeUtil.getOrder(this.capacity);
    }

    @Override
    public AbstractHash.HashTable createHashTable(long capacity) {
        return createBufferHashTable(capacity);
    }

    @Override
    public ColumnarIntegerArrayDictionary deepCopy() {
        // Copies are made through clone(ChunkedBitmap) instead.
        throw new UnsupportedOperationException();
    }

    /**
     * Returns a compacted copy holding only the rows whose bit is set in the selection, in
     * ascending position order. The hash table is rebuilt from the stored hashes without rehashing
     * any key.
     */
    public ColumnarIntegerArrayDictionary clone(final ChunkedBitmap selection) {
        final ColumnarIntegerArrayDictionary clone =
                new ColumnarIntegerArrayDictionary(columns.columnNames, chunkSize, isTransient);

        final int size = size();
        final int newSize = computeNewSize(selection);
        // Capacity must exist before writing, because writeInt indexes the chunk array directly
        // and never grows it.
        clone.expandKeys(newSize);

        // Uses <= so that column pointLength, the hash column, is copied as well.
        for (int column = 0; column <= pointLength; column++) {
            int position = 0;
            for (int p = 0; p < size; p += 1) {
                if (selection.get(p)) {
                    clone.columns.writeInt(
                            position++,
                            column,
                            columns.readInt(p, column));
                }
            }
        }
        clone.setSize(newSize);

        // Smallest power of two with length / 2 >= newSize, which keeps the table at most half
        // full. Example: newSize 5 gives 16, newSize 4 gives 8, and newSize 0 gives 1.
        long hashTableLength = 1L;
        while ((hashTableLength >> 1) < newSize) {
            hashTableLength <<= 1;
        }
        clone.hashTable = createHashTable(hashTableLength);
        int p = 0;
        while (p < newSize) {
            final int hash = clone.readHashCode(p);
            final AbstractHash.HashTable hashTable = clone.hashTable;
            final int mask = hashTable.mask();
            // Linear probing. The slot is masked on every step so it wraps around, and -1 marks an
            // empty slot. Keys in the source are already distinct, so no equality check is needed.
            // The loop ends because at least half the slots are free.
            int slot = hash;
            while (true) {
                slot &= mask;
                final int recordedAddress = hashTable.read(slot);
                if (recordedAddress == -1) {
                    hashTable.write(slot, p);
                    ++p;
                    break;
                } else {
                    ++slot;
                }
            }
        }

        return clone;
    }

    /**
     * Builds the new size according to a selection bitmap.
     *
     * @param selection Selection for the clone.
     * @return The new size.
     */
    private int computeNewSize(ChunkedBitmap selection) {
        // Counts the set bits among positions 0 to size - 1. Bits at or beyond size() are ignored.
        int newSize;
        int size = size();
        newSize = size;
        for (int p = 0; p < size; p += 1) {
            if (!selection.get(p)) {
                newSize -= 1;
            }
        }
        return newSize;
    }

    @Override
    public int[] readKey(final int position, final int[] mapping) {
        // Stored column i goes to index mapping[i]. Example: mapping {1, 0} over a stored (a, b)
        // returns {b, a}. With the same mapping as storeKey, this returns the key that was passed
        // to storeKey.
        final int[] coordinates = new int[pointLength];
        for (int i = 0; i < pointLength; i++) {
            coordinates[mapping[i]] = columns.readInt(position, i);
        }
        return coordinates;
    }

    @Override
    public AMemoryStatistic getMemoryStatistic(
            final IInternalMemoryMonitored.IMemoryCollector blockIdsCollector) {
        // The parent's statistic is reported as the hash table, and the column store is reported
        // separately.
        return DictionaryUtil.createDefaultMemoryStatistics(this)
                .withChild(super.getMemoryStatistic(blockIdsCollector).setName("HashTable"))
                .withChild(
                        columns.getMemoryStatistic(blockIdsCollector).setName("Columns"))
                .build();
    }

    public long getTotalMemoryFootprint() {
        final IMemoryStatistic memoryStatistic = getMemoryStatistic();
        // Footprint is on-heap plus off-heap retained memory.
        return memoryStatistic.getRetainedOnHeap()
                + memoryStatistic.getRetainedOffHeap();
    }

    @Override
    public void destroy() {
        // Memory is not released here. The cleaning runnable is registered with ActiveCollector,
        // which runs it later.
        ActiveCollector.INSTANCE.register(columns.destroy());
    }

    @Override
    public ATasksPerNumaNode compress(final boolean destroyOnly) {
        // With destroyOnly set, no compression task is scheduled.
        if (destroyOnly) {
            return TasksPerNumaNode.empty();
        }
        // Compresses only the first size() rows.
        return new TasksPerNumaNode().add(() -> columns.compress(size(), false));
    }

    @Override
    public int readCoordinate(int pointPosition, int coordinateIndex) {
        return columns.readInt(pointPosition, coordinateIndex);
    }

    @Override
    public void transferCoordinates(
            final int pointPosition,
            final int[] coordinates) {
        columns.transferCoordinates(pointPosition, coordinates);
    }

    @Override
    public void transferCoordinates(
            final int pointPosition,
            final int[] filter,
            final int[] coordinates) {
        columns.transferCoordinates(pointPosition, filter, coordinates);
    }

    @Override
    protected boolean equals(
            final int[] key,
            final int position,
            final int[] mapping) {
        // Column c is compared with key[mapping[c]], mirroring the mapping storeKey uses when
        // writing. The hash column is not compared.
        for (int c = 0; c < pointLength; c++) {
            if (readCoordinate(position, c) != key[mapping[c]]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns {@code true} if the key at the given address is equal to the parameter key.
     *
     * @param key      The key to test
     * @param address The candidate address
     * @return {@code true} if the key at the given address is equal to the parameter key.
     */
    @Override
    protected boolean equals(final int[] key, final int address) {
        for (int c = 0; c < pointLength; c++) {
            if (readCoordinate(address, c) != key[c]) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void storeKey(
            final int position,
            final int[] key,
            final int hash,
            final int[] mapping) {
        // Column pointLength receives the hash, and columns 0 to pointLength - 1 receive the
        // coordinates.
        this.columns.writeInt(position, this.pointLength, hash);
        for (int c = 0; c < pointLength; c++) {
            this.columns.writeInt(position, c, key[mapping[c]]);
        }
    }

    @Override
    protected void storeKey(final int position, final int[] key, final int hash) {
        this.columns.writeInt(position, this.pointLength, hash);
        for (int c = 0; c < pointLength; c++) {
            this.columns.writeInt(position, c, key[c]);
        }
    }

    /**
     * Implementation of {@link AColumnChunkSet} able to store {@code int} values in both off-heap
     * and on-heap. This columns store allows the use of off-heap memory when the dictionary is not
     * transient.
     *
     */
    public static class IntegerColumnChunkSet extends AColumnChunkSet {

        /** Names of the columns. */
        protected final String[] columnNames;

        /**
         * Is memory allocation in transient mode, meaning that memory management is strictly handled
         * by the GC.
         */
        protected final boolean isTransient;

        /**
         * Creates a {@link IntegerColumnChunkSet}.
         *
         * @param columnNames The name of the columns.
         * @param chunkSize   The size of the off-heap chunk.
         * @param isTransient Is this chunkation transient, meaning it will be later cleaned by the
         *                    GC.
         */
        public IntegerColumnChunkSet(
                final String[] columnNames,
                final int chunkSize,
                final boolean isTransient) {
            // The chunk size sets chunkOrder and chunkMask in the parent, which readInt and
            // writeInt use to split row indices.
            super(chunkSize);
            this.columnNames = columnNames;
            this.isTransient = isTransient;
        }

        /**
         * Transfer the coordinates of the point stored at {@code pointPosition} into the array, using a
         * filter.
         *
         * @param pointPosition The position of the point.
         * @param filter        The filter to apply to the columns.
         * @param coordinates   The array to which the result will be transferred.
         */
        public void transferCoordinates(
                final int pointPosition,
                final int[] filter,
                final int[] coordinates) {
            // Reads filter.length columns, so coordinates must be at least that long.
            for (int i = 0; i < filter.length; i++) {
                coordinates[i] = readInt(pointPosition, filter[i]);
            }
        }

        /**
         * Transfer all the coordinates of the point stored at {@code pointPosition} into the array.
         *
         * @param pointPosition The position of the point.
         * @param coordinates   The array to which the result will be transferred.
         */
        public void transferCoordinates(
                final int pointPosition,
                final int[] coordinates) {
            // Reads coordinates.length columns. An array of length pointLength + 1 also receives
            // the hash in its last slot.
            for (int i = 0; i < coordinates.length; i++) {
                coordinates[i] = readInt(pointPosition, i);
            }
        }

        /**
         * Transfer all the points at {@code rows} positions, on the column indices specified by {@code
         * coordinates}, into {@code points}.
         *
         * @param coordinates The array which contains the column indices of the points.
         * @param rows        The array which contains the row positions from which to transfer the
         *                    points. Only the even indices are read.
         * @param count       The number of points to load.
         * @param points      The array to which the result will be transferred.
         */
        public void transferPoints(
                final int[] coordinates,
                final int[] rows,
                final int count,
                final int[][] points) {
            final int numCoords = coordinates.length;
            for (int j = 0; j < numCoords; j++) {
                final int c = coordinates[j];
                for (int i = 0; i < count; i++) {
                    // Only the even entries of rows are read. Example: count 3 reads rows[0],
                    // rows[2] and rows[4], so rows needs at least 2 * count - 1 entries.
                    final int pointRow = rows[(i << 1)];
                    points[i][j] = readInt(pointRow, c);
                }
            }
        }

        @Override
        protected ChunkSet allocateChunkSet() {
            // Each chunk holds 1 << chunkOrder rows, with columnNames.length + 1 columns; the
            // extra column holds the hashes.
            return new ChunkSet(
                    createChunkFactories(),
                    1 << chunkOrder,
                    columnNames.length + 1);
        }

        @Override
        protected Runnable onDestroyCallback(final int chunkId) {
            return ActiveCollector.EMPTY_CLEANER;
        }

        @Override
        protected TIntList getOffHeapVectorFields() {
            // An empty list with Integer.MIN_VALUE as its no-entry value, so no field is declared
            // as an off-heap vector.
            return new TIntArrayList(0, Integer.MIN_VALUE);
        }

        @Override
        protected IChunkFactory<?>[] createChunkFactories() {
            // Coordinate columns use positive-integer chunks with default 0. The hash column,
            // which can hold any int, uses the general int chunk creator.
            final IChunkFactory<?>[] result = new IChunkFactory<?>[columnNames.length + 1];
            for (int i = 0; i < columnNames.length; i++) {
                result[i] =
                        new ChunkFactory<>(
                                isTransient,
                                null,
                                (allocator, allocationSettings, size) ->
                                        allocator.allocateChunkPositiveInteger(size, 0));
            }
            result[columnNames.length] =
                    new ChunkFactory<>(isTransient, null, IChunkCreator.INT_CHUNK_CREATOR);
            return result;
        }

        @Override
        protected IntPredicate freeRowPredicate(final int chunkId) {
            // No row is ever reported as free.
            return row -> false;
        }

        /**
         * Read an {@code int} from the columns store.
         *
         * @param row    The row to read the value to.
         * @param column The column to read the value to.
         * @return The {@code int} at at the given location.
         */
        public int readInt(final int row, final int column) {
            // Fencing is requested only when the dictionary is not transient.
            ActiveCollector.needsFencing(!isTransient);
            // The high bits select the chunk and the low bits the row inside it. Example: with
            // chunkOrder 15 (32768 rows), row 40000 is chunk 1, row 7232.
            return chunks[row >>> chunkOrder].readInt(row & chunkMask, column);
        }

        /**
         * Write an {@code int} into the columns store.
         *
         * @param row    The row to write the value to.
         * @param column The column to write the value to.
         * @param value  The value to be written.
         */
        public void writeInt(
                final int row,
                final int column,
                final int value) {
            chunks[row >>> chunkOrder].writeInt(row & chunkMask, column, value);
        }

        /**
         * Destroy the underlying chunks.
         *
         * @return A cleaning runnable that can be later run in the memory collector.
         */
        public Runnable destroy() {
            final List<Runnable> destroyers = new ArrayList<>(chunks.length);
            for (ChunkSet chunkSet : chunks) {
                destroyers.add(chunkSet.destroy());
            }
            // Merges the destroyers of all chunks into a single runnable for the collector.
            return ActiveCollector.merge(destroyers);
        }

        @Override
        protected String getColumnName(final int index) {
            if (index < columnNames.length) {
                return columnNames[index];
            }
            // The index equal to columnNames.length is the extra hash column.
            return "hashes";
        }

        public void findRowsEqualToInColumn(
                final int column,
                final Object value,
                final IIntIterator filter,
                final IBitmap result) {
            int offset = 0;
            final int chunkSize = getChunkSize();
            for (final ChunkSet chunkSet : chunks) {
                assert chunkSet != null : "ChunkSet cannot be null - row " + offset;
                // Dead chunks are skipped, but the filter is still advanced past their rows so
                // that the next chunk starts at its own offset.
                if (!chunkSet.isDead()) {
                    ActiveCollector.needsFencing(true);
                    chunkSet.findRowsEqualTo(column, value, filter, offset, 0, result);
                }
                offset += chunkSize;
                while (filter.hasNext() && filter.peek() < offset) {
                    filter.next();
                }
            }
        }

        public void findRowsEqualToInColumn(
                final int column,
                final Object value,
                final int size,
                final IBitmap result) {
            int offset = 0;
            final int chunkSize = getChunkSize();
            for (final ChunkSet chunkSet : chunks) {
                assert chunkSet != null : "ChunkSet cannot be null - row " + offset;
                if (!chunkSet.isDead()) {
                    ActiveCollector.needsFencing(true);
                    // Limits the last chunk to the rows below size. Example: size 40000 with
                    // 32768-row chunks gives 32768 for the first chunk and 7232 for the second.
                    // Chunks wholly beyond size get a limit of zero or less.
                    final int chunkLimit = Math.min(chunkSize, size - offset);
                    chunkSet.findRowsEqualTo(column, value, offset, chunkLimit, 0, result);
                }
                offset += chunkSize;
            }
        }

        public void findRowsInSetInColumn(
                final int column,
                final Set<Object> values,
                final IIntIterator filter,
                final IBitmap result) {
            int offset = 0;
            final int chunkSize = getChunkSize();
            for (final ChunkSet chunkSet : chunks) {
                assert chunkSet != null : "ChunkSet cannot be null - row " + offset;
                // Same per-chunk walk as findRowsEqualToInColumn, matching any value of the set.
                if (!chunkSet.isDead()) {
                    ActiveCollector.needsFencing(true);
                    chunkSet.findRowsInSet(column, values, filter, offset, 0, result);
                }
                offset += chunkSize;
                while (filter.hasNext() && filter.peek() < offset) {
                    filter.next();
                }
            }
        }

        public void findRowsInSetInColumn(
                final int column,
                final Set<Object> values,
                final int size,
                final IBitmap result) {
            int offset = 0;
            final int chunkSize = getChunkSize();
            for (final ChunkSet chunkSet : chunks) {
                assert chunkSet != null : "ChunkSet cannot be null - row " + offset;
                if (!chunkSet.isDead()) {
                    ActiveCollector.needsFencing(true);
                    // Same per-chunk limit as in the size-bounded equality search.
                    final int chunkLimit = Math.min(chunkSize, size - offset);
                    chunkSet.findRowsInSet(column, values, offset, chunkLimit, 0, result);
                }
                offset += chunkSize;
            }
        }
    }

    public void findRowsEqualToInColumn(
            final int column,
            final int value,
            final IIntIterator filter,
            final IBitmap result) {
        // The int is boxed because the chunk search takes an Object value.
        this.columns.findRowsEqualToInColumn(column, Integer.valueOf(value), filter, result);
    }

    public void findRowsEqualToInColumn(
            final int column,
            final Object value,
            final int size,
            final IBitmap result) {
        this.columns.findRowsEqualToInColumn(column, value, size, result);
    }

    public void findRowsInSetInColumn(
            final int column,
            final Set<Object> set,
            final IIntIterator filter,
            final IBitmap result) {
        this.columns.findRowsInSetInColumn(column, set, filter, result);
    }

    public void findRowsInSetInColumn(
            final int column,
            final Set<Object> set,
            final int size,
            final IBitmap result) {
        this.columns.findRowsInSetInColumn(column, set, size, result);
    }
}
