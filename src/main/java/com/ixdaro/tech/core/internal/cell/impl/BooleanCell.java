/*
 * Holds one boolean or a null marker behind the cell interface. Every number read and write
 * throws, a null write only sets the marker, and copyInto replays the current state onto another
 * cell writer.
 */
package com.ixdaro.tech.core.internal.cell.impl;

import com.ixdaro.tech.core.api.cell.ICellWriter;
import com.ixdaro.tech.core.api.cell.IWritableCell;

/** A cell holding a {@code boolean} value or {@code null}. */
public final class BooleanCell implements IWritableCell {

  private boolean value;

  /**
   * True when the cell holds null; value is then ignored, so writeNull can leave the old value in
   * place.
   */
  private boolean isNull;

  private BooleanCell(final boolean value, final boolean isNull) {
    this.value = value;
    this.isNull = isNull;
  }

  /** @return a cell holding {@code null} */
  public static BooleanCell empty() {
    return new BooleanCell(false, true);
  }

  /**
   * @param value the value, possibly {@code null}
   * @return a cell holding it
   */
  public static BooleanCell of(final Boolean value) {
    return value == null ? empty() : new BooleanCell(value, false);
  }

  @Override
  public Object read() {
    return isNull ? null : (Boolean) value;
  }

  @Override
  public boolean readBoolean() {
    // Unlike read, the primitive form cannot express null, so an empty cell throws instead of
    // returning false.
    if (isNull) {
      throw new IllegalStateException("Cannot read a boolean from an empty BooleanCell");
    }
    return value;
  }

  @Override
  public int readInt() {
    throw notANumber();
  }

  @Override
  public long readLong() {
    throw notANumber();
  }

  @Override
  public float readFloat() {
    throw notANumber();
  }

  @Override
  public double readDouble() {
    throw notANumber();
  }

  private IllegalStateException notANumber() {
    return new IllegalStateException("A BooleanCell does not hold a number");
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
      // Any non-null value must be a Boolean; anything else fails the cast with a
      // ClassCastException.
      writeBoolean((Boolean) value);
    }
  }

  @Override
  public void writeNull() {
    this.isNull = true;
  }

  @Override
  public void writeBoolean(final boolean value) {
    this.value = value;
    // Clearing the marker here is what turns an empty cell back into a readable one.
    this.isNull = false;
  }

  @Override
  public void writeInt(final int value) {
    throw new IllegalStateException("A BooleanCell cannot hold a number");
  }

  @Override
  public void writeLong(final long value) {
    throw new IllegalStateException("A BooleanCell cannot hold a number");
  }

  @Override
  public void writeFloat(final float value) {
    throw new IllegalStateException("A BooleanCell cannot hold a number");
  }

  @Override
  public void writeDouble(final double value) {
    throw new IllegalStateException("A BooleanCell cannot hold a number");
  }

  @Override
  public void copyInto(final ICellWriter destination) {
    // The destination receives writeNull or writeBoolean, so the copy keeps null as null rather
    // than turning it into false.
    if (isNull) {
      destination.writeNull();
    } else {
      destination.writeBoolean(value);
    }
  }

  @Override
  public String toString() {
    return "BooleanCell{value=" + read() + "}";
  }
}
