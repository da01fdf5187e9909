/*
 * Holds one block of rows of a table as an array of per-column chunks and routes every
 * row-and-column access to the chunk of that column, so reads, writes, null checks and row
 * searches are plain delegation. A chunk set is built either from factories, each creating the
 * chunk of its column at the chunk size, or around chunks that already exist. Its inner cursor
 * fixes a row and reads columns of it through the same accessors. A format change produces a new
 * chunk set through spawnNewCompleteChunkSet, which copies chosen rows column by column, and
 * destroy marks the set dead before its chunks are released.
 */
package com.ixdaro.tech.chunks.internal.chunkset.impl;

import com.ixdaro.tech.bitmap.internal.IBitmap;
import com.ixdaro.tech.bitmap.internal.IIntIterator;
import com.ixdaro.tech.chunks.api.IAllocationSettings;
import com.ixdaro.tech.chunks.api.table.IWritableTable;
import com.ixdaro.tech.chunks.internal.IChunk;
import com.ixdaro.tech.chunks.internal.IChunkLong;
import com.ixdaro.tech.chunks.internal.chunkset.IChunkSet;
import com.ixdaro.tech.chunks.internal.cursor.ITableCursor;
import com.ixdaro.tech.chunks.internal.factory.IChunkFactory;
import com.ixdaro.tech.chunks.internal.impl.Chunks;
import com.ixdaro.tech.chunks.internal.impl.SparseChunk;
import com.ixdaro.tech.core.api.cell.ICellFunction;
import com.ixdaro.tech.core.internal.cell.impl.MultiTypeCell;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.DefaultMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;

import gnu.trove.map.TIntIntMap;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

/**
 * The chunks of the columns of one range of rows: row {@code r}, column {@code c} is row r of
 * chunk c.
 *
 * @param <T> kind of the rows (unused by the storage)
 */
public class ChunkSet<T> implements IChunkSet, Serializable {

	/**
	 * Version of the serialized form; chunks, chunkSize and dead are written, while factories is
	 * transient.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * One factory per column, index c creating chunk c; being transient it is left out of the
	 * serialized form and reads as null in a deserialized copy.
	 */
	protected final transient IChunkFactory<?>[] factories;

	/**
	 * Chunk c holds column c, so the array length is the column count of the set.
	 */
	protected final IChunk<?>[] chunks;

	/**
	 * Rows per chunk requested at creation; getPhysicalChunkSize reports the capacity the chunks
	 * actually have instead.
	 */
	protected final int chunkSize;

	/**
	 * Set by destroy; volatile so a thread calling isDead sees it without locking.
	 */
	protected volatile boolean dead;

	/** A chunk set whose {@code columnCount} chunks are created by the factories. */
	public ChunkSet(final IChunkFactory<?>[] factories, final int chunkSize, final int columnCount) {
		this.factories = factories;
		this.chunkSize = chunkSize;
		this.chunks = new IChunk<?>[columnCount];
		for (int c = 0; c < columnCount; c++) {
			// Needs at least columnCount factories, otherwise the array access throws; each chunk
			// is asked for chunkSize rows.
			this.chunks[c] = factories[c].create(chunkSize);
		}
	}

	/** A chunk set over existing chunks. */
	public ChunkSet(final IChunkFactory<?>[] factories, final IChunk<?>[] chunks, final int chunkSize) {
		// The given array is kept by reference, so later changes to it are seen by this set.
		this.factories = factories;
		this.chunks = chunks;
		this.chunkSize = chunkSize;
	}

	/**
	 * Creates the chunk of a column of a record set: the chunk the allocator offers for the column
	 * type.
	 */
	public static IChunk<?> createChunk(final int column, final int type, final int chunkSize, final int[] allFields,
			final TIntIntMap singleValueByField, final IAllocationSettings[] allocationSettings,
			final boolean isTransient, final boolean nullableAsDefault) {
		// The transient flag chooses the allocator, which then builds a chunk for the column type
		// with chunkSize rows.
		return Chunks.allocator(isTransient).allocateChunk(type, chunkSize);
	}

	@Override
	public boolean isDead() {
		// The set counts as dead once destroy has run, or as soon as any single chunk reports
		// itself dead, for example a direct chunk whose memory was freed.
		if (this.dead) {
			return true;
		}
		for (final IChunk<?> chunk : this.chunks) {
			if (chunk.isDead()) {
				return true;
			}
		}
		return false;
	}

	/** Whether one of the chunks only holds some rows of a larger chunk. */
	public boolean isSparseChunkSet() {
		// True as soon as one column is a SparseChunk; a set with no columns answers false.
		for (final IChunk<?> chunk : this.chunks) {
			if (chunk instanceof SparseChunk) {
				return true;
			}
		}
		return false;
	}

	/** Number of rows the chunks really hold. */
	public int getPhysicalChunkSize() {
		// With no columns the requested chunkSize is returned; otherwise the first chunk's
		// capacity is taken as that of every column.
		return this.chunks.length == 0 ? this.chunkSize : this.chunks[0].capacity();
	}

	public int getColumnCount() {
		return this.chunks.length;
	}

	public IChunk<?> getColumn(final int column) {
		return this.chunks[column];
	}

	public IChunk<?>[] getChunks() {
		return this.chunks;
	}

	public Object read(final int row, final int column) {
		return this.chunks[column].read(row);
	}

	public boolean isNull(final int row, final int column) {
		return this.chunks[column].isNull(row);
	}

	public boolean readBoolean(final int row, final int column) {
		return this.chunks[column].readBoolean(row);
	}

	public int readInt(final int row, final int column) {
		return this.chunks[column].readInt(row);
	}

	public long readLong(final int row, final int column) {
		return this.chunks[column].readLong(row);
	}

	public float readFloat(final int row, final int column) {
		return this.chunks[column].readFloat(row);
	}

	public double readDouble(final int row, final int column) {
		return this.chunks[column].readDouble(row);
	}

	public void write(final int row, final int column, final Object value) {
		this.chunks[column].write(row, value);
	}

	public void writeBoolean(final int row, final int column, final boolean value) {
		this.chunks[column].writeBoolean(row, value);
	}

	public void writeInt(final int row, final int column, final int value) {
		this.chunks[column].writeInt(row, value);
	}

	public void writeLong(final int row, final int column, final long value) {
		this.chunks[column].writeLong(row, value);
	}

	public void writeFloat(final int row, final int column, final float value) {
		this.chunks[column].writeFloat(row, value);
	}

	public void writeDouble(final int row, final int column, final double value) {
		this.chunks[column].writeDouble(row, value);
	}

	/** The int values (dictionary positions) of some columns of a row. */
	public int[] readDictionarizedFields(final int row, final int[] selectedFields) {
		// Entry i of the result is the int of column selectedFields[i], so for selectedFields {3,
		// 0} the result holds column 3 then column 0; an empty selection gives an empty array.
		final int[] result = new int[selectedFields.length];
		for (int i = 0; i < selectedFields.length; i++) {
			result[i] = this.chunks[selectedFields[i]].readInt(row);
		}
		return result;
	}

	/** Frees a row: writes null in every column. */
	public void freeRow(final int row) {
		// Each chunk decides what null means; the non-nullable direct chunks below store 0 or
		// false, while their nullable versions mark the row null.
		for (final IChunk<?> chunk : this.chunks) {
			chunk.write(row, null);
		}
	}

	/**
	 * Copies columns {@code fromFields} of {@code numRows} rows into columns {@code toFields} of a
	 * table; {@code rowsMapping} holds pairs (chunk row, table row).
	 */
	public void transfer(final int[] fromFields, final IWritableTable to, final int[] toFields,
			final int[] rowsMapping, final int numRows) {
		// fromFields[f] is copied into toFields[f], so toFields needs at least as many entries as
		// fromFields; the same rowsMapping and numRows go to every column.
		for (int f = 0; f < fromFields.length; f++) {
			this.chunks[fromFields[f]].transfer(to, toFields[f], rowsMapping, numRows);
		}
	}

	/** A cursor over the columns of a row. */
	public ITableCursor createCursor() {
		// Each call gives a new cursor with its own row, which is 0 until moveToRow is called.
		return new Cursor();
	}

	/** Marks the chunk set dead and returns the action releasing its chunks. */
	public Runnable destroy() {
		// dead is set before any release runs, so isDead answers true from here on even while the
		// chunks still hold their memory.
		this.dead = true;
		// Each chunk's release action is collected now, in column order, and run only when the
		// returned action runs; for the direct chunks, running it a second time frees nothing
		// again.
		final Runnable[] destroyers = new Runnable[this.chunks.length];
		for (int c = 0; c < this.chunks.length; c++) {
			destroyers[c] = this.chunks[c].destroy();
		}
		return () -> {
			for (final Runnable r : destroyers) {
				r.run();
			}
		};
	}

	public AMemoryStatistic getMemoryStatistic() {
		// A null collector is passed on unchanged to each chunk.
		return getMemoryStatistic(null);
	}

	public AMemoryStatistic getMemoryStatistic(final IInternalMemoryMonitored.IMemoryCollector collector) {
		final DefaultMemoryStatistic.Builder builder = new DefaultMemoryStatistic.Builder();
		// The statistic of the set is a parent node whose children are the statistics of its
		// chunks, one per column.
		builder.withCreatorClasses(getClass());
		for (final IChunk<?> chunk : this.chunks) {
			builder.withChild(chunk.getMemoryStatistic(collector));
		}
		return builder.build();
	}

	public void findRowsEqualTo(final int field, final Object value, final int chunkBase, final int chunkLimit,
			final int limit, final IBitmap result) {
		// The search methods from here on each pick the chunk of field and hand it the remaining
		// arguments plus null in a fixed position; the chunk writes the matching rows into result.
		this.chunks[field].findRowsEqualTo(value, chunkBase, chunkLimit, null, limit, result);
	}

	public void findRowsEqualTo(final int field, final Object value, final IIntIterator filter, final int chunkBase,
			final int limit, final IBitmap result) {
		this.chunks[field].findRowsEqualTo(value, filter, chunkBase, null, limit, result);
	}

	public void findRowsEqualTo(final int field, final Object value, final long epoch, final IChunkLong version,
			final int chunkBase, final int chunkLimit, final int limit, final IBitmap result) {
		this.chunks[field].findRowsEqualTo(value, epoch, version, chunkBase, chunkLimit, null, limit, result);
	}

	public void findRowsInSet(final int field, final Set<Object> values, final int chunkBase, final int chunkLimit,
			final int limit, final IBitmap result) {
		this.chunks[field].findRowsInSet(values, chunkBase, chunkLimit, null, limit, result);
	}

	public void findRowsInSet(final int field, final Set<Object> values, final IIntIterator filter,
			final int chunkBase, final int limit, final IBitmap result) {
		this.chunks[field].findRowsInSet(values, filter, chunkBase, null, limit, result);
	}

	public void findRowsInSet(final int field, final Set<Object> values, final long epoch, final IChunkLong version,
			final int chunkBase, final int chunkLimit, final int limit, final IBitmap result) {
		this.chunks[field].findRowsInSet(values, epoch, version, chunkBase, chunkLimit, null, limit, result);
	}

	public void findRowsInTransactionEqualTo(final int field, final Object value, final IChunkLong version,
			final int chunkBase, final int chunkLimit, final int limit, final IBitmap result) {
		this.chunks[field].findRowsInTransactionEqualTo(value, version, chunkBase, chunkLimit, null, limit, result);
	}

	public void findRowsInTransactionEqualTo(final int field, final Object value, final IChunkLong version,
			final IBitmap deletions, final int chunkBase, final int chunkLimit, final int limit, final IBitmap result) {
		this.chunks[field].findRowsInTransactionEqualTo(value, version, deletions, chunkBase, chunkLimit, null, limit,
				result);
	}

	public void findRowsInTransactionEqualTo(final int field, final Object value, final IIntIterator filter,
			final IBitmap deletions, final int chunkBase, final int limit, final IBitmap result) {
		this.chunks[field].findRowsInTransactionEqualTo(value, filter, deletions, chunkBase, null, limit, result);
	}

	public void findRowsInTransactionInSet(final int field, final Set<Object> values, final IChunkLong version,
			final int chunkBase, final int chunkLimit, final int limit, final IBitmap result) {
		this.chunks[field].findRowsInTransactionInSet(values, version, chunkBase, chunkLimit, null, limit, result);
	}

	public void findRowsInTransactionInSet(final int field, final Set<Object> values, final IChunkLong version,
			final IBitmap deletions, final int chunkBase, final int chunkLimit, final int limit, final IBitmap result) {
		this.chunks[field].findRowsInTransactionInSet(values, version, deletions, chunkBase, chunkLimit, null, limit,
				result);
	}

	public void findRowsInTransactionInSet(final int field, final Set<Object> values, final IIntIterator filter,
			final IBitmap deletions, final int chunkBase, final int limit, final IBitmap result) {
		this.chunks[field].findRowsInTransactionInSet(values, filter, deletions, chunkBase, null, limit, result);
	}

	/**
	 * A column added by a format change: its type, the default value of its rows and whether its
	 * rows are initialized (written) later.
	 */
	public record NewColumnParameters(int type, Object defaultValue, boolean initializedLater) {}

	/** A column whose values are transformed by a format change. */
	public record TransformedColumnParameters(int previousIndex, int newIndex, ICellFunction transformation) {}

	/**
	 * The chunk set of a new format: the columns of this one without the removed ones, in order,
	 * then the new columns (holding their default value), the transformed columns holding the
	 * transformed values. Only the given rows are copied.
	 */
	public ChunkSet<T> spawnNewCompleteChunkSet(final IChunkFactory<?>[] factories,
			final List<Integer> removedColumnsIndexes, final List<NewColumnParameters> newColumnsParameters,
			final List<TransformedColumnParameters> transformedColumnsParameters, final int[] rows) {
		// The new set gets one column per factory, so factories.length must cover the kept and
		// added columns; rows not listed in rows keep whatever their new chunks start with.
		final ChunkSet<T> spawned = new ChunkSet<>(factories, this.chunkSize, factories.length);
		// Next column of the new set, first for kept columns and then for added ones. Example:
		// four old columns with column 1 removed and one new column map old 0, 2, 3 to 0, 1, 2 and
		// the new column to 3.
		int newColumn = 0;
		for (int c = 0; c < this.chunks.length; c++) {
			// contains compares the boxed c by equals, so the column is matched by value.
			if (removedColumnsIndexes.contains(c)) {
				continue;
			}
			// The first transformation whose previousIndex is c is used; later entries with the
			// same previousIndex are ignored.
			final TransformedColumnParameters transformation = findTransformation(transformedColumnsParameters, c);
			for (final int row : rows) {
				if (transformation == null) {
					spawned.write(row, newColumn, read(row, c));
				} else {
					// A fresh destination cell per row, so no value of one row is carried into the
					// next.
					final MultiTypeCell destination = MultiTypeCell.empty();
					transformation.transformation().transform(MultiTypeCell.of(read(row, c)), destination);
					// A transformed value goes to newIndex, which may differ from newColumn;
					// newColumn still moves on below.
					spawned.write(row, transformation.newIndex(), destination.read());
				}
			}
			// Advances once per kept column, transformed or not, after all its rows are copied.
			newColumn++;
		}
		for (final NewColumnParameters parameters : newColumnsParameters) {
			for (final int row : rows) {
				// Every listed row of an added column gets the same default value object.
				spawned.write(row, newColumn, parameters.defaultValue());
			}
			newColumn++;
		}
		return spawned;
	}

	/** Same as {@link #spawnNewCompleteChunkSet} for the last (partly filled) chunk set. */
	public ChunkSet<T> spawnNewIncompleteChunkSet(final IChunkFactory<?>[] factories,
			final List<Integer> removedColumnsIndexes, final List<NewColumnParameters> newColumnsParameters,
			final List<TransformedColumnParameters> transformedColumnsParameters, final int[] rows) {
		// Delegates with the same arguments, so a partly filled set is copied the same way as a
		// full one.
		return spawnNewCompleteChunkSet(factories, removedColumnsIndexes, newColumnsParameters,
				transformedColumnsParameters, rows);
	}

	private static TransformedColumnParameters findTransformation(final List<TransformedColumnParameters> list,
			final int previousIndex) {
		// Linear scan that returns null when no transformation has this previous index.
		for (final TransformedColumnParameters parameters : list) {
			if (parameters.previousIndex() == previousIndex) {
				return parameters;
			}
		}
		return null;
	}

	/** Cursor reading the columns of its current row. */
	protected class Cursor implements ITableCursor {

		/**
		 * Row used by every read; an int field, so it is 0 until moveToRow.
		 */
		protected int row;

		@Override
		public void moveToRow(final int row) {
			this.row = row;
		}

		@Override
		public int size() {
			// The column count of the outer set.
			return getColumnCount();
		}

		@Override
		public Object read(final int column) {
			// Each read goes through the outer set's accessor, so the cursor sees writes made to
			// the set at once.
			return ChunkSet.this.read(this.row, column);
		}

		@Override
		public boolean isNull(final int column) {
			return ChunkSet.this.isNull(this.row, column);
		}

		@Override
		public boolean readBoolean(final int column) {
			return ChunkSet.this.readBoolean(this.row, column);
		}

		@Override
		public int readInt(final int column) {
			return ChunkSet.this.readInt(this.row, column);
		}

		@Override
		public long readLong(final int column) {
			return ChunkSet.this.readLong(this.row, column);
		}

		@Override
		public float readFloat(final int column) {
			return ChunkSet.this.readFloat(this.row, column);
		}

		@Override
		public double readDouble(final int column) {
			return ChunkSet.this.readDouble(this.row, column);
		}
	}
}
