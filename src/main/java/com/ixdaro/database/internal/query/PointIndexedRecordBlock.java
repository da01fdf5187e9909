/*
 * Stores a fixed-capacity block of records column by column: the first pointSize fields hold a
 * point's integer coordinates and the remaining fields hold its data. The constructor allocates
 * one chunk per field of the record format up front, and wraps a data column in a ChunkDictionary
 * when a dictionary is supplied for its name. Reads and writes at a record index then go straight
 * to the column for that field index. Writers call writeComplete after filling a record, and only
 * that call grows size; clear resets size and leaves the column contents to be overwritten.
 * Measure columns can also be looked up by expression through an alias map.
 */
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
 * A record block to represent an indexed collection of points coupled with some data. The points
 * and their data can be stored, indexed, retrieved and put in iteration.<br>
 * The distinctive feature of this class is that it can use dictionaries when storing the data.
 */
public class PointIndexedRecordBlock extends ARecordBlock<IRecordReader>
    implements IWritableRecordBlock<IRecordReader>, IInternalMemoryMonitored {

  /** The maximum capacity */
  protected final int capacity;

  /** The format of the points and their data */
  protected final IRecordFormat format;

  /** The number of fields corresponding to the coordinates of the points */
  protected final int pointSize;

  /** All the column names. */
  protected final List<String> columnNames;

  /** All the columns storing the coordinates and the data */
  protected final IChunk<?>[] columns;

  /**
   * Holds data columns only, keyed by field name; coordinate columns are never put here, so
   * looking up a coordinate name returns null.
   */
  protected final Map<String, IChunk<?>> measureFieldColumns;

  /** The dictionaries of the dictionarized data fields, null for the other fields */
  protected final IDictionary<Object>[] dictionaries;

  /** A map to index the column positions from their names. */
  protected final TObjectIntMap<String> columnIndex;

  /** The last recorded element position + 1 */
  protected int size = 0;

  /**
   * Maps a measure field expression to the alias that serves as its column name in
   * measureFieldColumns.
   */
  private final Map<String, String> measureFieldExpressionToAliasMap;

  public PointIndexedRecordBlock(
      IRecordFormat cursorFormat,
      int pointSize,
      Map<String, IDictionary<Object>> fieldDictionaries,
      Map<String, String> measureFieldExpressionToAliasMap,
      int capacity) {
    this.capacity = capacity;
    this.pointSize = pointSize;
    this.format = cursorFormat;
    this.measureFieldExpressionToAliasMap = measureFieldExpressionToAliasMap;
    // Every field of the format gets exactly one column, so a field index from the format is also
    // an index into columns and dictionaries.
    final int numFields = cursorFormat.getFieldCount();
    final var columnNamesToRegister = new ArrayList<String>(numFields);
    final IDictionary<Object>[] dictionariesToRegister = new IDictionary[numFields];
    final IChunk<?>[] columnsToRegister = new IChunk[numFields];
    // Unknown names map to -1 rather than 0, so getColumnIndex reports a missing column as -1 and
    // never confuses it with the first coordinate column.
    final TObjectIntMap<String> columnIndexMap =
        new TObjectIntHashMap<>(numFields, 1 / 2F, Integer.valueOf(-1));

    // The coordinates columns
    for (int i = 0; i < pointSize; i++) {
      final String name = cursorFormat.getFieldName(i);
      final int fieldType = format.getType(i);
      assert Types.isDictionarized(fieldType)
          : "The data type of the field '"
              + name
              + "' is expected to be a dictionary type, instead the type is '"
              + Types.toString(fieldType)
              + "'";
      columnNamesToRegister.add(name);
      columnIndexMap.put(name, i);
      // Coordinate fields are asserted to be dictionarized and are held in integer chunks;
      // transferPoint relies on reading them back with readInt.
      columnsToRegister[i] =
          Chunks.transientAllocator().allocateChunkInteger(capacity, /*partialNoDefault*/ false);
    }

    // The data columns
    measureFieldColumns = new HashMap<>(numFields - pointSize);
    for (int i = pointSize; i < numFields; i++) {
      final String name = cursorFormat.getFieldName(i);
      final int fieldType = format.getType(i);
      columnNamesToRegister.add(name);
      columnIndexMap.put(name, i);
      // A null from the map means the field is stored plain, in a chunk of its own type; otherwise
      // the dictionary wraps an integer chunk.
      dictionariesToRegister[i] = fieldDictionaries.get(name);
      columnsToRegister[i] =
          dictionariesToRegister[i] == null
              ? Chunks.transientAllocator().allocateChunk(fieldType, capacity)
              : new ChunkDictionary<>(
                  dictionariesToRegister[i],
                  Chunks.transientAllocator()
                      .allocateChunkInteger(capacity, /*partialNoDefault*/ false));
      // Dictionarized data fields are registered as their ChunkDictionary wrapper, so a lookup by
      // measure returns the same object as getColumn.
      measureFieldColumns.put(name, columnsToRegister[i]);
    }
    this.columnNames = columnNamesToRegister;
    this.dictionaries = dictionariesToRegister;
    this.columns = columnsToRegister;
    this.columnIndex = columnIndexMap;
  }

  protected IChunk<?> getColumnForMeasureField(String field) {
    // Resolves in two steps, first expression to alias and then alias to column. An expression
    // with no alias, or an alias naming no data column, yields null.
    return measureFieldColumns.get(measureFieldExpressionToAliasMap.get(field));
  }

  @Override
  public List<String> getColumnNames() {
    return columnNames;
  }

  @Override
  public int size() {
    return size;
  }

  @Override
  public IRecordFormat getRecordFormat() {
    return format;
  }

  @Override
  public int getColumnIndex(String columnName) {
    return columnIndex.get(columnName);
  }

  @Override
  public IChunk<?> getColumn(int columnIndex) {
    return this.columns[columnIndex];
  }

  @NonNull
  @Override
  public Iterator<IRecordReader> iterator() {
    return new Iterator<IRecordReader>() {
      int position = 0;

      @Override
      public boolean hasNext() {
        return position < size();
      }

      @Override
      public IRecordReader next() {
        if (!hasNext()) {
          throw new NoSuchElementException();
        }
        position++;
        return null;
      }

      @Override
      public void remove() {
        throw new UnsupportedOperationException("read only iterator");
      }
    };
  }

  /**
   * Writes into the buffer the point coordinates of the recordIndexth point
   *
   * @param recordIndex The record index
   * @param buffer The int buffer to write the point's coordinates into, must have a length of
   *     {@link #pointSize}.
   */
  public void transferPoint(int recordIndex, int[] buffer) {
    assert buffer.length == this.pointSize;
    // Coordinates occupy field indexes 0 to pointSize-1, so column i holds coordinate i. For
    // example, with a point size of 3, record 7 fills the buffer from row 7 of the first three int
    // columns.
    for (int i = 0; i < this.pointSize; i++) {
      buffer[i] = this.columns[i].readInt(recordIndex);
    }
  }

  @Override
  public void ensureCapacity(int capacity) {
    // Chunks are sized once in the constructor and never grown. Any request up to the fixed
    // capacity is therefore already met and returns without doing anything, and a larger request
    // throws.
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
    // Only the logical size is reset: the column data stays in place, later writes overwrite it,
    // and the chunks keep their memory.
    size = 0;
  }

  @Override
  public void copy(
      IRecordReader sourceRecord, int[] sourceFields, int recordIndex, int[] toFields) {
    // sourceFields[i] is copied into toFields[i], and the two arrays are matched by position.
    assert sourceFields.length == toFields.length;
    final int numFields = sourceFields.length;

    for (int i = 0; i < numFields; i++) {
      final int fromField = sourceFields[i];
      final int toField = toFields[i];

      final int toFieldType = format.getType(toField);
      // The destination field's physical type picks the matching typed read on the source and the
      // typed write here, so the source field is read as the destination's type. Codes 128 and 144
      // use the object read and write, and any other code throws.
      switch (Types.getPhysicalType(toFieldType)) {
        case 0 -> this.writeBoolean(
            recordIndex, toField, sourceRecord.readBoolean(fromField));
        case 48 -> this.writeInt(
            recordIndex, toField, sourceRecord.readInt(fromField));
        case 64 -> this.writeLong(
            recordIndex, toField, sourceRecord.readLong(fromField));
        case 80 -> this.writeFloat(
            recordIndex, toField, sourceRecord.readFloat(fromField));
        case 96 -> this.writeDouble(
            recordIndex, toField, sourceRecord.readDouble(fromField));
        case 128, 144 -> this.write(
            recordIndex, toField, sourceRecord.read(fromField));
        default -> throw new IxdaRoRuntimeException("Unsupported type " + toFieldType);
      }
    }
  }

  @Override
  public void writeStarted(int recordIndex) {
    // Nothing to do
  }

  @Override
  public void writeComplete(int recordIndex) {
    // Size becomes the highest completed index plus one, so records may complete out of order.
    // Completing 0 and then 5 gives size 6, and completing 3 afterwards leaves it at 6; the rows
    // in the gap count toward size even if they were never written.
    int targetSize = recordIndex + 1;
    if (size < targetSize) {
      size = targetSize;
    }
  }

  @Override
  public boolean isNull(int recordIndex, int fieldIndex) {
    return this.columns[fieldIndex].isNull(recordIndex);
  }

  @Override
  public Object read(int recordIndex, int fieldIndex) {
    return this.columns[fieldIndex].read(recordIndex);
  }

  @Override
  public boolean readBoolean(int recordIndex, int fieldIndex) {
    return this.columns[fieldIndex].readBoolean(recordIndex);
  }

  @Override
  public int readInt(int recordIndex, int fieldIndex) {
    return this.columns[fieldIndex].readInt(recordIndex);
  }

  @Override
  public long readLong(int recordIndex, int fieldIndex) {
    return this.columns[fieldIndex].readLong(recordIndex);
  }

  @Override
  public double readDouble(int recordIndex, int fieldIndex) {
    return this.columns[fieldIndex].readDouble(recordIndex);
  }

  @Override
  public float readFloat(int recordIndex, int fieldIndex) {
    return this.columns[fieldIndex].readFloat(recordIndex);
  }

  @Override
  public void writeInt(int recordIndex, int fieldIndex, int value) {
    this.columns[fieldIndex].writeInt(recordIndex, value);
  }

  @Override
  public void write(int recordIndex, int fieldIndex, Object value) {
    this.columns[fieldIndex].write(recordIndex, value);
  }

  @Override
  public void writeDouble(int recordIndex, int fieldIndex, double value) {
    this.columns[fieldIndex].writeDouble(recordIndex, value);
  }

  @Override
  public void writeBoolean(int recordIndex, int fieldIndex, boolean value) {
    this.columns[fieldIndex].writeBoolean(recordIndex, value);
  }

  @Override
  public void writeLong(int recordIndex, int fieldIndex, long value) {
    this.columns[fieldIndex].writeLong(recordIndex, value);
  }

  @Override
  public void writeFloat(int recordIndex, int fieldIndex, float value) {
    this.columns[fieldIndex].writeFloat(recordIndex, value);
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder();
    final int currentSize = this.size;
    sb.append(this.getClass().getSimpleName())
        .append(" (size=")
        .append(currentSize)
        .append(", pointSize=")
        .append(this.pointSize)
        .append(") ");
    sb.append("{");
    // Each row prints every column, coordinates included, with a comma after each value. The
    // trailing comma is then swapped for the closing bracket, so two columns give "[a,b]".
    for (int r = 0; r < currentSize; r++) {
      sb.append("[");
      for (int c = 0; c < this.columns.length; c++) {
        sb.append(this.read(r, c)).append(',');
      }
      sb.setCharAt(sb.length() - 1, ']');
    }
    sb.append('}');
    return sb.toString();
  }

  @Override
  public boolean equals(Object obj) {
    return super.equals(obj);
  }

  @Override
  public int hashCode() {
    return super.hashCode();
  }

  @Override
  public AMemoryStatistic getMemoryStatistic(IMemoryCollector blockIdsCollector) {
    final DefaultMemoryStatistic.Builder builderColumns = new DefaultMemoryStatistic.Builder();
    // Adds one child per column, in column order; for a dictionarized data field the child comes
    // from its ChunkDictionary wrapper.
    for (final var column : columns) {
      builderColumns.withChild(column.getMemoryStatistic(blockIdsCollector));
    }
    final DefaultMemoryStatistic.Builder builderDic = new DefaultMemoryStatistic.Builder();
    for (final var dictionary : this.dictionaries) {
      // Only the dictionarized data fields have a dictionary
      if (dictionary != null) {
        builderDic.withChild(AMemoryStatistic.checkType(dictionary.getMemoryStatistic()));
      }
    }
    // The result has two children named "Columns" and "Dictionaries". The second is built even
    // when no field has a dictionary, and in that case it has no children.
    final DefaultMemoryStatistic.Builder builder = new DefaultMemoryStatistic.Builder();
    builder.withChild(
        builderColumns.withName("Columns").withCreatorClasses(getClass()).build());
    builder.withChild(
        builderDic.withName("Dictionaries").withCreatorClasses(getClass()).build());
    return builder.withCreatorClasses(getClass()).build();
  }
}
