package com.ixdaro.database.internal.query;

import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.chunks.internal.IChunk;
import com.ixdaro.tech.chunks.internal.impl.Chunks;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.dictionaries.api.IDictionary;
import com.ixdaro.tech.dictionaries.internal.impl.ChunkDictionary;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.DefaultMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;
import com.ixdaro.tech.records.api.IRecordFormat;
import com.ixdaro.tech.records.api.IRecordReader;
import com.ixdaro.tech.records.api.IWritableRecordBlock;
import com.ixdaro.tech.records.internal.block.ARecordBlock;

import gnu.trove.map.TObjectIntMap;
import gnu.trove.map.hash.TObjectIntHashMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import lombok.NonNull;

/**
 * Block holding the recordSet of a query. This is just a set of columns. Each column can be accessed
 * via {@link #getColumn(int)}.
 *
 */
public class PointIndexedRecordBlock extends ARecordBlock<IRecordReader>
	implements IWritableRecordBlock<IRecordReader>, IInternalMemoryMonitored {

	/**
	 * Capacity of this block.
	 */
	protected final int capacity;
	/**
	 * Format of the records written in the block.
	 */
	protected final IRecordFormat format;

	/**
	 * Size of the point.
	 */
	protected final int pointSize;

	/**
	 * Ordered list of the field names each column is referring to.
	 */
	protected final List<String> columnNames;
	/**
	 * List of all the columns.
	 */
	protected final IChunk<?>[] columns;

	/** For every field corresponding to the aggregated measure field, the column containing its aggregated values. */
	protected final Map<String, IChunk<?>> mesureFieldColumns;
	/**
	 * One dictionary per column. If the returned dictionary is {@code null}, the column doesn't hold integer indexes, but rather
	 * uses standard chunks.
	 */
	protected final IDictionary<Object>[] dictionaries;
	/**
	 * Index of a column in {@link #columns} ordered as {@link #columnNames}.
	 */
	protected final TObjectIntMap<String> columnIndex;

	/** Current number of records in the block. */
	protected int size = 0;

	/** Conversion map from a measure field expression to its result alias. */
	private final Map<String, String> measureFieldExpressionToAliasMap;

	/**
	 * Constructor.
	 *
	 * @param cursorFormat    Format of the written record and thus the format of the block. The
	 *                        field order within the format matters as it will be reflected in the order
	 *                        of the columns.
	 * @param pointSize       Size of the point
	 * @param fieldDictionaries Fields with their associated dictionaries if needed. If the returned dictionary is null,
	 *                            the column does not have to be wrapped in a ChunkDictionary
	 * @param capacity        Capacity of the block
	 */
	public PointIndexedRecordBlock(
		final IRecordFormat cursorFormat,
		final int pointSize,
		final Map<String, IDictionary<Object>> fieldDictionaries,
		final Map<String, String> measureFieldExpressionToAliasMap,
		final int capacity) {
		// Capacity is fixed for the block's lifetime: every column is allocated at this size, and
		// ensureCapacity never grows it.
		this.capacity = capacity;
		this.pointSize = pointSize;
		this.format = cursorFormat;
		this.measureFieldExpressionToAliasMap = measureFieldExpressionToAliasMap;

		final int numFields = cursorFormat.getFieldCount();
		final List<String> columnNamesToRegister = new ArrayList<>(numFields);
		final IDictionary<Object>[] dictionariesToRegister = new IDictionary[numFields];
		final IChunk<?>[] columnsToRegister = new IChunk[numFields];
		// Unknown names map to -1 rather than 0, so a miss is never taken for the first column.
		final TObjectIntMap<String> columnIndexMap = new TObjectIntHashMap<>(numFields, 0.5f, -1);

		// Creates the columns holding the point indexes (no non dictionarised element)
		for (int i = 0; i < pointSize; ++i) {
			// The first pointSize fields form the point. They hold dictionary codes stored as raw
			// ints with no dictionary attached, so dictionaries[i] stays null for them.
			final String name = cursorFormat.getFieldName(i);
			final int fieldType = format.getType(i);
			// This is checked only with assertions enabled; otherwise a non-dictionarized point
			// field still gets an int column.
			assert Types.isDictionarized(fieldType) : "The data type of the field '"
				+ name
				+ "' is expected to be a dictionary type, instead the type is '"
				+ Types.toString(fieldType)
				+ "'";
			columnNamesToRegister.add(name);
			columnIndexMap.put(name, i);
			columnsToRegister[i] = Chunks.transientAllocator().allocateChunkInteger(capacity, false);
		}

		// Sized to the number of measure fields. If pointSize exceeded the field count, the
		// capacity would be negative and HashMap would throw.
		this.mesureFieldColumns = new HashMap<>(numFields - pointSize);
		// Creates the columns holding the measure fields (non dictionarised elements)
		for (int i = pointSize; i < numFields; ++i) {
			final String name = cursorFormat.getFieldName(i);
			final int fieldType = format.getType(i);
			columnNamesToRegister.add(name);
			columnIndexMap.put(name, i);

			// Look if a dictionary was needed for a field (column) whose name match the expression of the measure field
			dictionariesToRegister[i] = fieldDictionaries.get(name);

			// With a dictionary, the column stores int codes behind a ChunkDictionary; without
			// one, it is a plain chunk of the field's own type.
			columnsToRegister[i] =
				dictionariesToRegister[i] == null
					? Chunks.transientAllocator().allocateChunk(
					fieldType,
					capacity)
					: new ChunkDictionary<>(
					dictionariesToRegister[i],
					Chunks.transientAllocator().allocateChunkInteger(capacity, false));

			// Keyed by column name. getColumnForMeasureField reaches it through the
			// expression-to-alias map, so aliases must equal field names of the format.
			this.mesureFieldColumns.put(name, columnsToRegister[i]);
		}

		this.columnNames = columnNamesToRegister;
		this.dictionaries = dictionariesToRegister;
		this.columns = columnsToRegister;
		this.columnIndex = columnIndexMap;
	}

	protected IChunk<?> getColumnForMeasureField(String field) {
		// Two lookups: expression to alias, then alias to column. The result is null when either
		// lookup misses.
		return this.mesureFieldColumns.get(this.measureFieldExpressionToAliasMap.get(field));
	}

	/**
	 * Return column names list in the correct order as the columns array.
	 *
	 * @return list of column name
	 */
	@Override
	public List<String> getColumnNames() {
		return this.columnNames;
	}

	@Override
	public int size() {
		return this.size;
	}

	@Override
	public IRecordFormat getRecordFormat() {
		return this.format;
	}

	@Override
	public int getColumnIndex(final String columnName) {
		// Returns -1 for an unknown name, which is the map's no-entry value.
		return this.columnIndex.get(columnName);
	}

	@Override
	public IChunk<?> getColumn(final int columnIndex) {
		return this.columns[columnIndex];
	}

	@Override
	@NonNull
	public Iterator<IRecordReader> iterator() {
		return new Iterator<>() {

			int position = 0;

			@Override
			public boolean hasNext() {
				return this.position < PointIndexedRecordBlock.this.size();
			}

			@Override
			public IRecordReader next() {
				if (!hasNext()) {
					throw new NoSuchElementException();
				}
				this.position++;
				return null;
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException("read only iterator");
			}

		};
	}

	/**
	 * Copies one record's point codes into the caller's buffer. The buffer must hold exactly
	 * pointSize ints; the length check is only an assert.
	 */
	public void transferPoint(final int recordIndex, final int[] buffer) {
		final int currentPointSize = this.pointSize;
		assert buffer.length == currentPointSize;

		for (int i = 0; i < currentPointSize; i++) {
			buffer[i] = this.columns[i].readInt(recordIndex);
		}
	}

	@Override
	public void ensureCapacity(final int capacity) {
		// Only validates: requests up to the fixed capacity pass, larger ones throw, and no column
		// is ever reallocated.
		if (capacity > this.capacity) {
			throw new IllegalArgumentException("Cannot exceed the current capacity of " + this.capacity);
		}
	}

	@Override
	public int getCapacity() {
		return this.capacity;
	}

	@Override
	public int getColumnCount() {
		return this.columns.length;
	}

	@Override
	public void clear() {
		// Only the size is reset. Column contents stay in place until later writes overwrite them.
		this.size = 0;
	}

	@Override
	public void copy(IRecordReader sourceRecord, final int[] sourceFields, final int recordIndex, final int[] toFields) {
		// sourceFields[i] is copied into toFields[i], so the two arrays are read in parallel.
		assert sourceFields.length == toFields.length;

		final int numFields = sourceFields.length;
		for (int i = 0; i < numFields; ++i) {
			final int fromField = sourceFields[i];
			final int toField = toFields[i];
			final int toFieldType = this.format.getType(toField);
			// Dispatch on the physical type code of the target field
			switch (Types.getPhysicalType(toFieldType)) {
				// The target field's physical type picks the accessor pair: 128 and 144 use the
				// boxed Object read and write, the other listed codes use a primitive pair.
				case 128:
				case 144:
					this.write(recordIndex, toField, sourceRecord.read(fromField));
					break;
				case 0:
					this.writeBoolean(recordIndex, toField, sourceRecord.readBoolean(fromField));
					break;
				case 96:
					this.writeDouble(recordIndex, toField, sourceRecord.readDouble(fromField));
					break;
				case 64:
					this.writeLong(recordIndex, toField, sourceRecord.readLong(fromField));
					break;
				case 80:
					this.writeFloat(recordIndex, toField, sourceRecord.readFloat(fromField));
					break;
				case 48:
					this.writeInt(recordIndex, toField, sourceRecord.readInt(fromField));
					break;
				default:
					// Any other physical type aborts the copy; fields already copied for this
					// record stay written.
					throw new IxdaRoRuntimeException("Unsupported type " + toFieldType);
			}
		}
	}

	/**
	 * Called when a new record is going to be written.
	 * Should be overridden when some need should be done before a record is written.
	 *
	 * @param recordIndex index of the record to write (and thus no one should access yet).
	 */
	@Override
	public void writeStarted(final int recordIndex) {
		// ignore
	}

	/**
	 * Called when a new record has been written.
	 * Should be overridden when some need should be done in curse of the record writing.
	 *
	 * @param recordIndex index of the record that has been written.
	 */
	@Override
	public void writeComplete(final int recordIndex) {
		// Size becomes the highest completed index plus one and never shrinks. Completing index 4
		// then 2 leaves size 5, and the unwritten records in between still count.
		final int targetSize = recordIndex + 1;
		if (this.size < targetSize) {
			this.size = targetSize;
		}
	}

	@Override
	public boolean isNull(final int recordIndex, final int fieldIndex) {
		return this.columns[fieldIndex].isNull(recordIndex);
	}

	@Override
	public Object read(final int recordIndex, final int fieldIndex) {
		return this.columns[fieldIndex].read(recordIndex);
	}

	@Override
	public boolean readBoolean(final int recordIndex, final int fieldIndex) {
		return this.columns[fieldIndex].readBoolean(recordIndex);
	}

	@Override
	public int readInt(final int recordIndex, final int fieldIndex) {
		return this.columns[fieldIndex].readInt(recordIndex);
	}

	@Override
	public long readLong(final int recordIndex, final int fieldIndex) {
		return this.columns[fieldIndex].readLong(recordIndex);
	}

	@Override
	public double readDouble(final int recordIndex, final int fieldIndex) {
		return this.columns[fieldIndex].readDouble(recordIndex);
	}

	@Override
	public float readFloat(final int recordIndex, final int fieldIndex) {
		return this.columns[fieldIndex].readFloat(recordIndex);
	}

	@Override
	public void writeInt(final int recordIndex, final int fieldIndex, final int value) {
		this.columns[fieldIndex].writeInt(recordIndex, value);
	}

	@Override
	public void write(final int recordIndex, final int fieldIndex, final Object value) {
		this.columns[fieldIndex].write(recordIndex, value);
	}

	@Override
	public void writeDouble(final int recordIndex, final int fieldIndex, final double value) {
		this.columns[fieldIndex].writeDouble(recordIndex, value);
	}

	@Override
	public void writeBoolean(final int recordIndex, final int fieldIndex, final boolean value) {
		this.columns[fieldIndex].writeBoolean(recordIndex, value);
	}

	@Override
	public void writeLong(final int recordIndex, final int fieldIndex, final long value) {
		this.columns[fieldIndex].writeLong(recordIndex, value);
	}

	@Override
	public void writeFloat(final int recordIndex, final int fieldIndex, final float value) {
		this.columns[fieldIndex].writeFloat(recordIndex, value);
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		final int currentSize = this.size;
		// Write some meta data
		sb
			.append(this.getClass().getSimpleName())
			.append(" (")
			.append("size=")
			.append(currentSize)
			.append(", pointSize=")
			.append(this.pointSize)
			.append(") ");
		// So we can easily debug
		sb.append("{");
		for (int r = 0; r < currentSize; ++r) {
			sb.append("[");
			for (int c = 0; c < this.columns.length; ++c) {
				sb
					.append(this.read(r, c))
					.append(",");
			}
			// Replaces the row's trailing comma with the closing bracket.
			sb.setCharAt(sb.length() - 1, ']');
		}
		sb.append('}');
		return sb.toString();
	}

	@Override
	public AMemoryStatistic getMemoryStatistic(IMemoryCollector blockIdsCollector) {

		// Columns and dictionaries are reported as two separate child statistics under one root.
		final DefaultMemoryStatistic.Builder builderColumns = new DefaultMemoryStatistic.Builder();
		for (final IChunk<?> column : this.columns) {
			builderColumns.withChild(column.getMemoryStatistic(blockIdsCollector));
		}
		final DefaultMemoryStatistic.Builder builderDic = new DefaultMemoryStatistic.Builder();
		for (final IDictionary<Object> dictionary : this.dictionaries) {
			// Columns without a dictionary have a null entry
			if (dictionary != null) {
				builderDic.withChild(AMemoryStatistic.checkType(dictionary.getMemoryStatistic()));
			}
		}
		final DefaultMemoryStatistic.Builder builder = new DefaultMemoryStatistic.Builder();
		builder.withChild(
			builderColumns
				.withName("Columns")
				.withCreatorClasses(getClass())
				.build());
		builder.withChild(
			builderDic
				.withName("Dictionaries")
				.withCreatorClasses(getClass())
				.build());

		return builder.withCreatorClasses(getClass()).build();
	}
}
