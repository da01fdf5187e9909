/*
 * Writes double arrays into an Arrow list vector whose child is a Float8 vector. The base write
 * calls initBufferSize, then transferToBuffer, then writeInUnderlyingVector between startNewValue
 * and endValue; this class supplies those steps, staging values in a reusable buffer before
 * appending them to the child.
 */
package com.ixdaro.tech.arrow.internal.write;

import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.chunks.api.vectors.IVector;

import org.apache.arrow.memory.RootAllocator;
import org.apache.arrow.vector.Float8Vector;
import org.apache.arrow.vector.complex.ListVector;
import org.apache.arrow.vector.types.pojo.FieldType;

/**
 * {@link AArrayArrowVectorFeeder} writting double[].
 */
public class DoubleArrayArrowVectorFeeder extends AArrayArrowVectorFeeder {

  /** Key of the plugin. */
  public static final String PLUGIN_KEY = ArrowVectorsUtil.getPluginKeyFrom(Types.TYPE_DOUBLE_ARRAY);

  /** Serial ID. */
  private static final long serialVersionUID = 51004L;
  /**
   * Passed to the base constructor, where addOrGetVector creates the child that getDataVector
   * returns below.
   */
  private static final FieldType underlyingType =
      FieldType.nullable(org.apache.arrow.vector.types.Types.MinorType.FLOAT8.getType());
  private final Float8Vector underlyingDataVector;
  private double[] buffer;

  public DoubleArrayArrowVectorFeeder(final RootAllocator allocator, final String name) {
    super(ListVector.empty(name, allocator), underlyingType);
    this.underlyingDataVector = (Float8Vector) this.listVector.getDataVector();
  }

  @Override
  protected void initBufferSize(final int size) {
    // The buffer only grows: sizes 4 then 2 keep a length-4 buffer, of which only the first 2
    // slots are written out.
    if (this.buffer == null || size > this.buffer.length) {
      this.buffer = new double[size];
    }
  }

  @Override
  protected int getExpectedType() {
    return Types.TYPE_DOUBLE;
  }

  @Override
  protected void transferToBuffer(final IVector vector) {
    // initBufferSize must run first so the buffer exists and is large enough.
    vector.copyTo(this.buffer);
  }

  @Override
  protected int writeInUnderlyingVector(final int size) {
    // Appends after earlier rows: with position 3 and size 2, child slots 3 and 4 are set and 5 is
    // returned as the next position.
    int pos = this.position;
    for (int i = 0; i < size; i++) {
      this.underlyingDataVector.setSafe(pos, this.buffer[i]);
      pos++;
    }
    return pos;
  }

  @Override
  public String getType() {
    return PLUGIN_KEY;
  }
}
