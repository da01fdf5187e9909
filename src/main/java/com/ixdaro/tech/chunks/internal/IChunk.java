package com.ixdaro.tech.chunks.internal;

import com.ixdaro.tech.bitmap.internal.IBitmap;
import com.ixdaro.tech.bitmap.internal.IIntIterator;
import com.ixdaro.tech.chunks.api.arrays.IArrayCursor;
import com.ixdaro.tech.chunks.api.table.IWritableTable;
import com.ixdaro.tech.chunks.internal.factory.IChunkFactory;
import com.ixdaro.tech.core.api.cell.ICellWriter;
import com.ixdaro.tech.core.api.cell.IReadableCell;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;

import java.util.Set;

/**
 * A fixed-capacity column segment holding values of one type.
 *
 * <p>The search methods add {@code chunkBase + row} to {@code result} for each matching row among
 * the first {@code chunkLimit} rows (or the rows given by {@code filter}, relative to
 * {@code chunkBase}); {@code mapping}, when not null, gives the physical row of a row; a
 * {@code limit} greater than 0 stops the search once {@code result} holds that many rows. The
 * versioned searches keep only the rows whose version is at most {@code epoch}; the transaction
 * searches skip the rows set in {@code deletions} (relative to {@code chunkBase}).
 *
 * @param <T> type of the values
 */
public interface IChunk<T> {

	/** Number of rows. */
	int capacity();

	/** {@link com.ixdaro.tech.chunks.api.types.Types} content code used to bind two chunks. */
	int getBindingType();

	/** Whether the values are Java primitives. */
	default boolean isPrimitive() {
		return getBindingType() < 128;
	}

	/** Whether the chunk was discarded. */
	default boolean isDead() {
		return false;
	}

	T read(int row);

	boolean isNull(int row);

	boolean readBoolean(int row);

	int readInt(int row);

	long readLong(int row);

	float readFloat(int row);

	double readDouble(int row);

	void write(int row, Object value);

	void writeBoolean(int row, boolean value);

	void writeInt(int row, int value);

	void writeLong(int row, long value);

	void writeFloat(int row, float value);

	void writeDouble(int row, double value);

	void addInt(int row, int addedValue);

	void addLong(int row, long addedValue);

	void addFloat(int row, float addedValue);

	void addDouble(int row, double addedValue);

	/** Writes the value of a row into a cell. */
	void copyInto(int row, ICellWriter cell);

	/** Writes the value of a cell at a row. */
	void writeFromCell(int row, IReadableCell cell);

	/** Sets every row back to the default value. */
	void reset();

	/** Releases the memory of the chunk; returns the action that frees it. */
	Runnable destroy();

	/** Cursor over the rows. */
	IArrayCursor createArrayCursor();

	/**
	 * Copies {@code nbRows} rows into a column of a table: {@code rowsMapping} holds pairs
	 * (chunk row, table row).
	 */
	void transfer(IWritableTable to, int atTableColumn, int[] rowsMapping, int nbRows);

	/**
	 * A chunk of {@code newChunkSize} rows holding the {@code sortedExistingRows} of this one (row
	 * i of the result = row sortedExistingRows[i]), or this chunk when nothing is gained.
	 */
	IChunk<T> compress(IRowMapping chunkRowMapping, int[] sortedExistingRows, int newChunkSize,
			IChunkFactory<T> defaultChunkCreator);

	/** Memory statistic of the chunk. */
	AMemoryStatistic getMemoryStatistic(IInternalMemoryMonitored.IMemoryCollector collector);

	void findRowsEqualTo(Object value, int chunkBase, int chunkLimit, IRowMapping mapping, int limit, IBitmap result);

	void findRowsEqualTo(Object value, IIntIterator filter, int chunkBase, IRowMapping mapping, int limit,
			IBitmap result);

	void findRowsEqualTo(Object value, long epoch, IChunkLong version, int chunkBase, int chunkLimit,
			IRowMapping mapping, int limit, IBitmap result);

	void findRowsInSet(Set<Object> values, int chunkBase, int chunkLimit, IRowMapping mapping, int limit,
			IBitmap result);

	void findRowsInSet(Set<Object> values, IIntIterator filter, int chunkBase, IRowMapping mapping, int limit,
			IBitmap result);

	void findRowsInSet(Set<Object> values, long epoch, IChunkLong version, int chunkBase, int chunkLimit,
			IRowMapping mapping, int limit, IBitmap result);

	void findRowsInTransactionEqualTo(Object value, IChunkLong version, int chunkBase, int chunkLimit,
			IRowMapping mapping, int limit, IBitmap result);

	void findRowsInTransactionEqualTo(Object value, IChunkLong version, IBitmap deletions, int chunkBase,
			int chunkLimit, IRowMapping mapping, int limit, IBitmap result);

	void findRowsInTransactionEqualTo(Object value, IIntIterator filter, IBitmap deletions, int chunkBase,
			IRowMapping mapping, int limit, IBitmap result);

	void findRowsInTransactionInSet(Set<Object> values, IChunkLong version, int chunkBase, int chunkLimit,
			IRowMapping mapping, int limit, IBitmap result);

	void findRowsInTransactionInSet(Set<Object> values, IChunkLong version, IBitmap deletions, int chunkBase,
			int chunkLimit, IRowMapping mapping, int limit, IBitmap result);

	void findRowsInTransactionInSet(Set<Object> values, IIntIterator filter, IBitmap deletions, int chunkBase,
			IRowMapping mapping, int limit, IBitmap result);
}
