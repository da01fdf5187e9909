/*
 * Holds one nullable long in a mutable cell, as a long field plus a separate null flag, so the
 * number can stay stale while the flag says empty. Writers set both fields, readers check the flag
 * and then narrow or widen the long, and copyInto passes the value on as a long or as a null.
 */
package com.ixdaro.tech.core.internal.cell.impl;

import com.ixdaro.tech.core.api.cell.ICellWriter;
import com.ixdaro.tech.core.api.cell.IWritableCell;

/** A cell holding a {@code long} value or {@code null}. */
public final class LongCell implements IWritableCell {

  private long value;

  /**
   * True means the cell reads as null whatever value holds; each typed write clears it and only
   * writeNull sets it.
   */
  private boolean isNull;

  private LongCell(final long value, final boolean isNull) {
    this.value = value;
    this.isNull = isNull;
  }

  /** @return a cell holding {@code null} */
  public static LongCell empty() {
    return new LongCell(0L, true);
  }

  /**
   * @param value the value, possibly {@code null}
   * @return a cell holding it
   */
  public static LongCell of(final Long value) {
    return value == null ? empty() : new LongCell(value, false);
  }

  @Override
  public Object read() {
    // The cast boxes the long, so read returns a Long or null.
    return isNull ? null : (Long) value;
  }

  @Override
  public boolean readBoolean() {
    throw new IllegalStateException("A " + getClass().getSimpleName() + " does not hold a boolean");
  }

  @Override
  public int readInt() {
    // An empty cell throws IllegalStateException here rather than handing out the stale number.
    checkNotNull();
    // The cast keeps the low 32 bits, so 4294967297L reads as 1.
    return (int) value;
  }

  @Override
  public long readLong() {
    checkNotNull();
    return value;
  }

  @Override
  public float readFloat() {
    checkNotNull();
    // A float has 24 bits of mantissa, so 16777217L reads as 16777216.0f.
    return (float) value;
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
      // Any Number is widened or truncated through longValue, so a Double 2.9 is stored as 2; a
      // non-Number fails the cast with ClassCastException.
      this.value = ((Number) value).longValue();
      this.isNull = false;
    }
  }

  @Override
  public void writeNull() {
    // The old number stays in the field; only the flag hides it.
    this.isNull = true;
  }

  @Override
  public void writeBoolean(final boolean value) {
    throw new IllegalStateException("A " + getClass().getSimpleName() + " cannot hold a boolean");
  }

  @Override
  public void writeInt(final int value) {
    this.value = (long) value;
    this.isNull = false;
  }

  @Override
  public void writeLong(final long value) {
    this.value = value;
    this.isNull = false;
  }

  @Override
  public void writeFloat(final float value) {
    // The cast truncates toward zero and clamps to the long range, so 1e30f is stored as
    // Long.MAX_VALUE.
    this.value = (long) value;
    this.isNull = false;
  }

  @Override
  public void writeDouble(final double value) {
    this.value = (long) value;
    this.isNull = false;
  }

  @Override
  public void copyInto(final ICellWriter destination) {
    if (isNull) {
      destination.writeNull();
    } else {
      // The value goes out through writeLong, so the destination receives it without boxing.
      destination.writeLong(value);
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
