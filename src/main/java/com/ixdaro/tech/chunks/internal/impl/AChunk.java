/*
 * Gives chunks their generic behaviour on top of read and write. Typed reads unbox the Object
 * returned by read, typed writes box their value into write, additions combine a read with a
 * write, and reset writes null to each row. Every search runs one of two loops: one over a range
 * of rows, one over a filter iterator. Each loop adds chunkBase plus the local row to a result
 * bitmap until an optional limit is reached, and a row mapping turns local rows into physical rows
 * before they are tested.
 */
package com.ixdaro.tech.chunks.internal.impl;

import com.ixdaro.tech.bitmap.internal.IBitmap;
import com.ixdaro.tech.bitmap.internal.IIntIterator;
import com.ixdaro.tech.chunks.api.arrays.IArrayCursor;
import com.ixdaro.tech.chunks.api.table.IWritableTable;
import com.ixdaro.tech.chunks.internal.IChunk;
import com.ixdaro.tech.chunks.internal.IChunkLong;
import com.ixdaro.tech.chunks.internal.IRowMapping;
import com.ixdaro.tech.chunks.internal.cursor.impl.ChunkCursor;
import com.ixdaro.tech.chunks.internal.factory.IChunkFactory;
import com.ixdaro.tech.core.api.cell.ICellWriter;
import com.ixdaro.tech.core.api.cell.IReadableCell;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.DefaultMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;

import java.io.Serializable;
import java.util.Objects;
import java.util.Set;
import java.util.function.IntPredicate;

/**
 * Base of the chunks: the typed accesses go through {@link #read(int)} and
 * {@link #write(int, Object)} unless a subclass overrides them; the searches compare the values
 * of the rows.
 */
public abstract class AChunk<T> implements IChunk<T>, Serializable {

	private static final long serialVersionUID = 1L;

	/** Heap memory used by the chunk, in bytes. */
	protected abstract long getOnHeapMemoryUsed();

	/** Off-heap memory used by the chunk, in bytes. */
	protected abstract long getOffHeapMemoryUsed();

	/**
	 * SparseChunk forwards the value of its underlying chunk instead.
	 */
	@Override
	public int getBindingType() {
		return 128;
	}

	/** Chunks that can be written override this; the default refuses the write. */
	@Override
	public void write(final int row, final Object value) {
		throw new UnsupportedOperationException(getClass().getSimpleName() + " cannot be written directly.");
	}

	@Override
	public boolean isNull(final int row) {
		// Depends on read returning null for an empty row; the direct chunks override this with
		// their own rule.
		return read(row) == null;
	}

	@Override
	public boolean readBoolean(final int row) {
		// Unboxing: a null row throws NullPointerException, and a value that is not a Boolean
		// throws ClassCastException.
		return (Boolean) read(row);
	}

	@Override
	public int readInt(final int row) {
		// The four numeric reads follow the same unboxing rule; a Double 3.9 read as an int gives
		// 3.
		return ((Number) read(row)).intValue();
	}

	@Override
	public long readLong(final int row) {
		return ((Number) read(row)).longValue();
	}

	@Override
	public float readFloat(final int row) {
		return ((Number) read(row)).floatValue();
	}

	@Override
	public double readDouble(final int row) {
		return ((Number) read(row)).doubleValue();
	}

	@Override
	public void writeBoolean(final int row, final boolean value) {
		// Boxes the value. With the default write, every typed write throws
		// UnsupportedOperationException.
		write(row, value);
	}

	@Override
	public void writeInt(final int row, final int value) {
		write(row, value);
	}

	@Override
	public void writeLong(final int row, final long value) {
		write(row, value);
	}

	@Override
	public void writeFloat(final int row, final float value) {
		write(row, value);
	}

	@Override
	public void writeDouble(final int row, final double value) {
		write(row, value);
	}

	@Override
	public void addInt(final int row, final int addedValue) {
		// Read-modify-write through the overridable typed methods, so a subclass override of
		// either one applies. Overflow wraps (MAX_VALUE plus 1 gives MIN_VALUE), and a null row
		// throws on the read.
		writeInt(row, readInt(row) + addedValue);
	}

	@Override
	public void addLong(final int row, final long addedValue) {
		writeLong(row, readLong(row) + addedValue);
	}

	@Override
	public void addFloat(final int row, final float addedValue) {
		writeFloat(row, readFloat(row) + addedValue);
	}

	@Override
	public void addDouble(final int row, final double addedValue) {
		writeDouble(row, readDouble(row) + addedValue);
	}

	@Override
	public void copyInto(final int row, final ICellWriter cell) {
		cell.write(read(row));
	}

	@Override
	public void writeFromCell(final int row, final IReadableCell cell) {
		write(row, cell.read());
	}

	@Override
	public void reset() {
		// With the default write this throws on row 0 of any non-empty chunk, so writable chunks
		// override write or reset.
		for (int i = 0; i < capacity(); i++) {
			write(i, null);
		}
	}

	@Override
	public Runnable destroy() {
		// Nothing to release, so the returned action does nothing.
		return () -> {};
	}

	@Override
	public IArrayCursor createArrayCursor() {
		return new ChunkCursor(this);
	}

	@Override
	public void transfer(final IWritableTable to, final int atTableColumn, final int[] rowsMapping, final int nbRows) {
		// rowsMapping holds nbRows flattened pairs, each a source chunk row followed by a target
		// table row, so it needs at least 2*nbRows entries. For example, {4, 0, 7, 1} with nbRows
		// 2 writes row 4 to table row 0 and row 7 to table row 1.
		for (int i = 0, j = 0; i < nbRows; i++) {
			final int from = rowsMapping[j++];
			final int target = rowsMapping[j++];
			to.write(target, atTableColumn, read(from));
		}
	}

	/**
	 * Copies the existing rows into a smaller chunk from the factory (row i of it holds row
	 * sortedExistingRows[i]); the result reads through {@code chunkRowMapping}, which maps the rows
	 * of this chunk to the rows of the smaller one, so the rows keep their numbers.
	 */
	@Override
	public IChunk<T> compress(final IRowMapping chunkRowMapping, final int[] sortedExistingRows,
			final int newChunkSize, final IChunkFactory<T> defaultChunkCreator) {
		// When the new size is not smaller, or there is no factory to build with, the same chunk
		// is returned.
		if (newChunkSize >= capacity() || defaultChunkCreator == null) {
			return this;
		}
		final IChunk<T> compressed = defaultChunkCreator.create(newChunkSize);
		// Copies min(sortedExistingRows.length, newChunkSize) rows. With rows {3, 9, 20} and a new
		// size of 4, compressed rows 0 to 2 hold rows 3, 9 and 20, and row 3 keeps the factory's
		// initial value.
		for (int i = 0; i < sortedExistingRows.length && i < newChunkSize; i++) {
			compressed.write(i, read(sortedExistingRows[i]));
		}
		// Without a mapping, the caller gets the compact chunk, indexed by position in
		// sortedExistingRows.
		return chunkRowMapping == null ? compressed : new SparseChunk<>(compressed, chunkRowMapping);
	}

	@Override
	public AMemoryStatistic getMemoryStatistic(final IInternalMemoryMonitored.IMemoryCollector collector) {
		return new DefaultMemoryStatistic.Builder()
				.withMemoryFootPrint(getOffHeapMemoryUsed(), getOnHeapMemoryUsed())
				.withCreatorClasses(getClass())
				.build();
	}

	/** Whether the value of a row equals the given value. */
	protected boolean matches(final int row, final Object value) {
		return Objects.equals(read(row), value);
	}

	/** Whether the search reached its limit. */
	protected static boolean full(final int limit, final IBitmap result) {
		// A limit of 0 or less means no limit. Bits already in the result count, so a result
		// shared across chunks stops every later chunk once it holds limit rows.
		return limit > 0 && result.cardinality() >= limit;
	}

	private static int physical(final IRowMapping mapping, final int row) {
		// A null mapping means local and physical rows are the same.
		return mapping == null ? row : mapping.get(row);
	}

	/** Adds the rows below chunkLimit that pass the test. */
	protected void search(final int chunkBase, final int chunkLimit, final IRowMapping mapping, final int limit,
			final IBitmap result, final IntPredicate test) {
		// Scans local rows 0 to chunkLimit - 1. The test sees the physical row, and the result
		// gets chunkBase plus the local row. The limit is checked before each row, so with a limit
		// of 2 and an empty result at most two rows are added.
		for (int row = 0; row < chunkLimit && !full(limit, result); row++) {
			if (test.test(physical(mapping, row))) {
				result.set(chunkBase + row);
			}
		}
	}

	/** Adds the rows of the filter (up to the end of this chunk) that pass the test. */
	protected void search(final IIntIterator filter, final int chunkBase, final IRowMapping mapping, final int limit,
			final IBitmap result, final IntPredicate test) {
		while (filter.hasNext() && !full(limit, result)) {
			// The filter yields global rows, and subtracting chunkBase makes them local: 300 with
			// a base of 256 gives row 44.
			final int row = filter.peek() - chunkBase;
			// A row past this chunk belongs to a later chunk, so it is left unconsumed for the
			// next call. The bound is capacity, not chunkLimit.
			if (row >= capacity()) {
				return;
			}
			filter.next();
			// Rows below this chunk are consumed but skipped.
			if (row >= 0 && test.test(physical(mapping, row))) {
				result.set(chunkBase + row);
			}
		}
	}

	private static IntPredicate notDeleted(final IBitmap deletions, final int chunkBase, final IntPredicate test) {
		// Deletions are looked up by global row, built from the row the test receives. A null
		// bitmap leaves the test unchanged.
		return deletions == null ? test : row -> !deletions.get(chunkBase + row) && test.test(row);
	}

	@Override
	public void findRowsEqualTo(final Object value, final int chunkBase, final int chunkLimit,
			final IRowMapping mapping, final int limit, final IBitmap result) {
		search(chunkBase, chunkLimit, mapping, limit, result, row -> matches(row, value));
	}

	@Override
	public void findRowsEqualTo(final Object value, final IIntIterator filter, final int chunkBase,
			final IRowMapping mapping, final int limit, final IBitmap result) {
		search(filter, chunkBase, mapping, limit, result, row -> matches(row, value));
	}

	@Override
	public void findRowsEqualTo(final Object value, final long epoch, final IChunkLong version, final int chunkBase,
			final int chunkLimit, final IRowMapping mapping, final int limit, final IBitmap result) {
		// The version chunk and the value are both read at the physical row. A row passes only
		// when its version is at most epoch.
		search(chunkBase, chunkLimit, mapping, limit, result,
				row -> version.readLong(row) <= epoch && matches(row, value));
	}

	@Override
	public void findRowsInSet(final Set<Object> values, final int chunkBase, final int chunkLimit,
			final IRowMapping mapping, final int limit, final IBitmap result) {
		search(chunkBase, chunkLimit, mapping, limit, result, row -> values.contains(read(row)));
	}

	@Override
	public void findRowsInSet(final Set<Object> values, final IIntIterator filter, final int chunkBase,
			final IRowMapping mapping, final int limit, final IBitmap result) {
		search(filter, chunkBase, mapping, limit, result, row -> values.contains(read(row)));
	}

	@Override
	public void findRowsInSet(final Set<Object> values, final long epoch, final IChunkLong version,
			final int chunkBase, final int chunkLimit, final IRowMapping mapping, final int limit,
			final IBitmap result) {
		search(chunkBase, chunkLimit, mapping, limit, result,
				row -> version.readLong(row) <= epoch && values.contains(read(row)));
	}

	@Override
	public void findRowsInTransactionEqualTo(final Object value, final IChunkLong version, final int chunkBase,
			final int chunkLimit, final IRowMapping mapping, final int limit, final IBitmap result) {
		findRowsInTransactionEqualTo(value, version, null, chunkBase, chunkLimit, mapping, limit, result);
	}

	@Override
	public void findRowsInTransactionEqualTo(final Object value, final IChunkLong version, final IBitmap deletions,
			final int chunkBase, final int chunkLimit, final IRowMapping mapping, final int limit,
			final IBitmap result) {
		// Passes a null mapping to search, so that the test receives the local row that notDeleted
		// needs for the global deletion index. The mapping is applied inside the test instead.
		search(chunkBase, chunkLimit, null, limit, result,
				notDeleted(deletions, chunkBase, row -> matches(physical(mapping, row), value)));
	}

	@Override
	public void findRowsInTransactionEqualTo(final Object value, final IIntIterator filter, final IBitmap deletions,
			final int chunkBase, final IRowMapping mapping, final int limit, final IBitmap result) {
		search(filter, chunkBase, null, limit, result,
				notDeleted(deletions, chunkBase, row -> matches(physical(mapping, row), value)));
	}

	@Override
	public void findRowsInTransactionInSet(final Set<Object> values, final IChunkLong version, final int chunkBase,
			final int chunkLimit, final IRowMapping mapping, final int limit, final IBitmap result) {
		findRowsInTransactionInSet(values, version, null, chunkBase, chunkLimit, mapping, limit, result);
	}

	@Override
	public void findRowsInTransactionInSet(final Set<Object> values, final IChunkLong version,
			final IBitmap deletions, final int chunkBase, final int chunkLimit, final IRowMapping mapping,
			final int limit, final IBitmap result) {
		// Same arrangement as the equality search, testing set membership of the physical row's
		// value.
		search(chunkBase, chunkLimit, null, limit, result,
				notDeleted(deletions, chunkBase, row -> values.contains(read(physical(mapping, row)))));
	}

	@Override
	public void findRowsInTransactionInSet(final Set<Object> values, final IIntIterator filter,
			final IBitmap deletions, final int chunkBase, final IRowMapping mapping, final int limit,
			final IBitmap result) {
		search(filter, chunkBase, null, limit, result,
				notDeleted(deletions, chunkBase, row -> values.contains(read(physical(mapping, row)))));
	}
}
