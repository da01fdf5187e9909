package com.ixdaro.tech.arrow.internal.read.record;

import com.ixdaro.tech.arrow.internal.read.ArrowReaderUtils;
import com.ixdaro.tech.chunks.api.arrays.IPositionalReader;
import com.ixdaro.tech.chunks.api.types.IFieldType;
import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.core.internal.collections.impl.StreamUtil;
import com.ixdaro.tech.records.api.IRecordAcceptor;
import com.ixdaro.tech.records.api.IRecordBlock;
import com.ixdaro.tech.records.api.IRecordFormat;
import com.ixdaro.tech.records.api.IRecordReader;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;

import org.apache.arrow.vector.VectorSchemaRoot;
import org.apache.arrow.vector.dictionary.Dictionary;

/**
 * {@link IRecordBlock} backed by an Arrow {@link VectorSchemaRoot}. {@link VectorSchemaRoot}'s
 * information is exposed through an {@link IRecordFormat}. This block is read only and cannot be
 * mutated.
 */
public class ArrowRecordBlock implements IRecordBlock<IRecordReader> {

  /** Arrow {@link VectorSchemaRoot} behind the {@link IRecordBlock}. */
  protected final VectorSchemaRoot vectorSchemaRoot;

  /** Readers on {@link #vectorSchemaRoot}. */
  protected final List<IPositionalReader> vectorReaders;

  /** Description of {@link #vectorSchemaRoot}'s fields. */
  protected final IRecordFormat recordFormat;

  /**
   * Flat layout: column i reads root vector i through a one-element path, with no dictionaries.
   * fieldTypes needs at least as many entries as the root has vectors, or List.get throws.
   */
  public ArrowRecordBlock(
      final VectorSchemaRoot vectorSchemaRoot,
      final List<IFieldType> fieldTypes,
      final IRecordFormat recordFormat) {
    this(
        vectorSchemaRoot,
        recordFormat,
        resolveReaders(
            vectorSchemaRoot,
            fieldTypes,
            StreamUtil.ofIndexes(vectorSchemaRoot.getFieldVectors()).mapToObj(List::of).toList(),
            Collections.emptyMap()));
  }

  /**
   * The reader list is stored as given, and its index is the column index used by every read
   * method. read(String) relies on recordFormat's field indexes matching this order.
   */
  public ArrowRecordBlock(
      final VectorSchemaRoot vectorSchemaRoot,
      final IRecordFormat recordFormat,
      final List<IPositionalReader> vectorReaders) {
    this.vectorSchemaRoot = vectorSchemaRoot;
    this.recordFormat = recordFormat;
    this.vectorReaders = vectorReaders;
  }

  /**
   * Builds an {@link ArrowRecordBlock} from a {@link VectorSchemaRoot} common configuration.
   *
   * <p>The base configuration is to consider each {@link VectorSchemaRoot}'s vector as support for
   * information, aka "flat". It is then necessary to provide paths to {@link
   * org.apache.arrow.vector.FieldVector#getChildrenFromFields()} to get nested values, and to
   * provide {@link Dictionary} to retrieve values backed by a dictionary.
   *
   * @param vectorSchemaRoot The supporting {@link VectorSchemaRoot}
   * @param fieldTypes Types of columns
   * @param recordFormat {@link IRecordFormat} associated to this {@link ArrowRecordBlock}
   * @param indices Paths to access vector's children
   * @param dictionaryMap Dictionary map for dictionary encoded vectors
   * @return An initialized {@link ArrowRecordBlock}
   */
  public static ArrowRecordBlock createArrowRecordBlock(
      final VectorSchemaRoot vectorSchemaRoot,
      final List<IFieldType> fieldTypes,
      final IRecordFormat recordFormat,
      final List<List<Integer>> indices,
      final Map<Long, Dictionary> dictionaryMap) {
    return new ArrowRecordBlock(
        vectorSchemaRoot,
        recordFormat,
        resolveReaders(vectorSchemaRoot, fieldTypes, indices, dictionaryMap));
  }

  /**
   * Builds one reader per path, in path order, so column i uses indices.get(i) with
   * fieldTypes.get(i). An empty path list gives a block with no columns.
   */
  private static List<IPositionalReader> resolveReaders(
      VectorSchemaRoot vectorSchemaRoot,
      List<IFieldType> fieldTypes,
      List<List<Integer>> indices,
      Map<Long, Dictionary> dictionaryMap) {
    return StreamUtil.ofIndexes(indices)
        .mapToObj(
            i ->
                ArrowReaderUtils.getReader(
                    vectorSchemaRoot, indices.get(i), fieldTypes.get(i), dictionaryMap))
        .toList();
  }

  public VectorSchemaRoot getVectorSchemaRoot() {
    return vectorSchemaRoot;
  }

  public List<IPositionalReader> getVectorReaders() {
    return vectorReaders;
  }

  /**
   * Every read picks the reader by column, then the row within it. An out-of-range column throws
   * from List.get.
   */
  @Override
  public boolean isNull(int row, int column) {
    return vectorReaders.get(column).isNull(row);
  }

  @Override
  public Object read(int row, int column) {
    return vectorReaders.get(column).read(row);
  }

  @Override
  public boolean readBoolean(int row, int column) {
    return vectorReaders.get(column).readBoolean(row);
  }

  @Override
  public int readInt(int row, int column) {
    return vectorReaders.get(column).readInt(row);
  }

  @Override
  public long readLong(int row, int column) {
    return vectorReaders.get(column).readLong(row);
  }

  @Override
  public double readDouble(int row, int column) {
    return vectorReaders.get(column).readDouble(row);
  }

  @Override
  public float readFloat(int row, int column) {
    return vectorReaders.get(column).readFloat(row);
  }

  /**
   * Reads the root's current row count on each call; an iterator captures it only once.
   */
  @Override
  public int size() {
    return vectorSchemaRoot.getRowCount();
  }

  @Override
  public IRecordFormat getRecordFormat() {
    return recordFormat;
  }

  @Override
  public boolean isImmutable() {
    return true;
  }

  @Override
  public void markImmutable() {
    // Nothing to do here since the Arrow blocks are immutable to start with
  }

  /**
   * Each call starts again at row 0 and yields a fresh ArrowRecord per row.
   */
  @Override
  public Iterator<IRecordReader> iterator() {
    return new ArrowRowIterator();
  }

  /**
   * Get a new {@link ArrowRecord} for a given row index.
   *
   * @param position position of the row to read
   * @return a new {@link ArrowRecord} (not shared)
   */
  public IRecordReader getRecord(int position) {
    return new ArrowRecord(position);
  }

  private class ArrowRowIterator implements Iterator<IRecordReader> {

    private int index = 0;
    /**
     * Fixed at creation, so a later change to the root's row count is not seen by this iterator.
     */
    private final int maxIndex;

    public ArrowRowIterator() {
      this.maxIndex = ArrowRecordBlock.this.size();
    }

    @Override
    public boolean hasNext() {
      return this.index < this.maxIndex;
    }

    @Override
    public IRecordReader next() {
      if (hasNext()) {
        // Post-increment: the record gets the current row, and the next call moves on by one.
        return new ArrowRecord(this.index++);
      } else {
        throw new NoSuchElementException();
      }
    }
  }

  /**
   * {@link IRecordReader} backed by an {@link ArrowRecordBlock} and an index referencing a row in
   * this block. Each {@link #isNull} or {@link #read} will probe values from the {@link
   * #vectorReaders}.
   */
  private class ArrowRecord implements IRecordReader {

    /**
     * Row this record views; it never changes, while every column read goes back to the block.
     */
    final int index;

    public ArrowRecord(final int index) {
      this.index = index;
    }

    @Override
    public boolean isNull(int position) {
      return ArrowRecordBlock.this.isNull(this.index, position);
    }

    @Override
    public Object read(int position) {
      return ArrowRecordBlock.this.read(this.index, position);
    }

    @Override
    public Object read(String fieldName) {
      // The name goes through the block's record format, so the format's index must match the
      // reader order.
      return read(ArrowRecordBlock.this.getRecordFormat().getFieldIndex(fieldName));
    }

    @Override
    public boolean readBoolean(int position) {
      return ArrowRecordBlock.this.readBoolean(this.index, position);
    }

    @Override
    public int readInt(int position) {
      return ArrowRecordBlock.this.readInt(this.index, position);
    }

    @Override
    public long readLong(int position) {
      return ArrowRecordBlock.this.readLong(this.index, position);
    }

    @Override
    public double readDouble(int position) {
      return ArrowRecordBlock.this.readDouble(this.index, position);
    }

    @Override
    public float readFloat(int position) {
      return ArrowRecordBlock.this.readFloat(this.index, position);
    }

    @Override
    public IVector readVector(int position) {
      // Goes to the column's reader directly, since the block itself has no vector read.
      return ArrowRecordBlock.this.vectorReaders.get(position).readVector(this.index);
    }

    @Override
    public IRecordFormat getFormat() {
      return ArrowRecordBlock.this.getRecordFormat();
    }

    @Override
    public void transfer(IRecordAcceptor acceptor) {
      // Writes every column in reader order as boxed objects from read; a null slot is written as
      // whatever read returns for it.
      for (int i = 0; i < ArrowRecordBlock.this.vectorReaders.size(); i++) {
        acceptor.write(i, read(i));
      }
    }

    @Override
    public int readHashCode(int fieldIndex) {
      // Arrow vectors can have N-dimensional values
      // But IRecordReader focuses on scalar values
      // here we follow Object#hashCode() semantics
      return Objects.hashCode(read(fieldIndex));
    }
  }
}
