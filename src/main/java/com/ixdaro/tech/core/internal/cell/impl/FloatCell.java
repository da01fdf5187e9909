/*
 * Holds one float or a null marker behind the cell interface. Int, long and double writes are cast
 * to float, which can lose precision or range, and reads widen or truncate it with Java casts;
 * boolean reads and writes throw. copyInto passes the float itself, so a float destination gets it
 * unchanged.
 */
package com.ixdaro.tech.core.internal.cell.impl;

import com.ixdaro.tech.core.api.cell.ICellWriter;
import com.ixdaro.tech.core.api.cell.IWritableCell;

/** A cell holding a {@code float} value or {@code null}. */
public final class FloatCell implements IWritableCell {

  private float value;

  /**
   * While true, every numeric read throws through checkNotNull and the stale value is never
   * returned.
   */
  private boolean isNull;

  private FloatCell(final float value, final boolean isNull) {
    this.value = value;
    this.isNull = isNull;
  }

  /** @return a cell holding {@code null} */
  public static FloatCell empty() {
    return new FloatCell(0f, true);
  }

  /**
   * @param value the value, possibly {@code null}
   * @return a cell holding it
   */
  public static FloatCell of(final Float value) {
    return value == null ? empty() : new FloatCell(value, false);
  }

  @Override
  public Object read() {
    return isNull ? null : (Float) value;
  }

  @Override
  public boolean readBoolean() {
    throw new IllegalStateException("A " + getClass().getSimpleName() + " does not hold a boolean");
  }

  @Override
  public int readInt() {
    checkNotNull();
    // Truncates toward zero: 3.7f gives 3; out-of-range values saturate and NaN gives 0.
    return (int) value;
  }

  @Override
  public long readLong() {
    checkNotNull();
    return (long) value;
  }

  @Override
  public float readFloat() {
    checkNotNull();
    return value;
  }

  @Override
  public double readDouble() {
    checkNotNull();
    return (double) value;
  }

  @Override
  public boolean isNull() {
    return isNull;
  }

  @Override
  public void write(final Object value) {
    if (value == null) {
      writeNull();
    } else {
      this.value = ((Number) value).floatValue();
      this.isNull = false;
    }
  }

  @Override
  public void writeNull() {
    this.isNull = true;
  }

  @Override
  public void writeBoolean(final boolean value) {
    throw new IllegalStateException("A " + getClass().getSimpleName() + " cannot hold a boolean");
  }

  @Override
  public void writeInt(final int value) {
    // An int above 2^24 may round: 16777217 is stored as 16777216.
    this.value = (float) value;
    this.isNull = false;
  }

  @Override
  public void writeLong(final long value) {
    this.value = (float) value;
    this.isNull = false;
  }

  @Override
  public void writeFloat(final float value) {
    this.value = value;
    this.isNull = false;
  }

  @Override
  public void writeDouble(final double value) {
    // Narrowing can round or overflow: 0.1 is stored as the nearest float, and 1e39 becomes
    // Infinity.
    this.value = (float) value;
    this.isNull = false;
  }

  @Override
  public void copyInto(final ICellWriter destination) {
    if (isNull) {
      destination.writeNull();
    } else {
      // Sent as a float rather than widened to double, so the destination decides how to convert
      // it.
      destination.writeFloat(value);
    }
  }

  private void checkNotNull() {
    if (isNull) {
      throw new IllegalStateException("Cannot read a primitive value from an empty " + getClass().getSimpleName());
    }
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "{value=" + read() + "}";
  }
}
