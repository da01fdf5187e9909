/*
 * Keeps a nullable String, turning every written value into its text and parsing that text back
 * for typed reads. A null field is the only empty state, so writeNull, write(null) and empty() all
 * produce it and isNull just tests it. copyInto hands the text, or null, to the destination's
 * generic write.
 */
package com.ixdaro.tech.core.internal.cell.impl;

import com.ixdaro.tech.core.api.cell.ICellWriter;
import com.ixdaro.tech.core.api.cell.IWritableCell;

/** A cell holding a {@link String} or {@code null}; primitives are written as their text. */
public final class StringCell implements IWritableCell {

  private String value;

  private StringCell(final String value) {
    this.value = value;
  }

  /** @return a cell holding {@code null} */
  public static StringCell empty() {
    return new StringCell(null);
  }

  /**
   * @param value the value, possibly {@code null}
   * @return a cell holding it
   */
  public static StringCell of(final String value) {
    return new StringCell(value);
  }

  @Override
  public Object read() {
    return value;
  }

  @Override
  public boolean readBoolean() {
    // parseBoolean gives true only for "true" in any letter case; "yes" or "1" read as false
    // rather than failing.
    return Boolean.parseBoolean(text());
  }

  @Override
  public int readInt() {
    // Text that is not a base-10 int, such as "2.5" or an empty string, throws
    // NumberFormatException.
    return Integer.parseInt(text());
  }

  @Override
  public long readLong() {
    return Long.parseLong(text());
  }

  @Override
  public float readFloat() {
    return Float.parseFloat(text());
  }

  @Override
  public double readDouble() {
    return Double.parseDouble(text());
  }

  /**
   * Guards the parse calls so an empty cell throws IllegalStateException instead of the parser's
   * own error.
   */
  private String text() {
    if (value == null) {
      throw new IllegalStateException("Cannot read a primitive value from an empty StringCell");
    }
    return value;
  }

  @Override
  public boolean isNull() {
    return value == null;
  }

  @Override
  public void write(final Object value) {
    // Uses toString, so an Integer 5 is kept as "5" and readInt turns it back into 5.
    this.value = value == null ? null : value.toString();
  }

  @Override
  public void writeNull() {
    this.value = null;
  }

  @Override
  public void writeBoolean(final boolean value) {
    this.value = String.valueOf(value);
  }

  @Override
  public void writeInt(final int value) {
    this.value = String.valueOf(value);
  }

  @Override
  public void writeLong(final long value) {
    this.value = String.valueOf(value);
  }

  @Override
  public void writeFloat(final float value) {
    // String.valueOf writes 1.0f as "1.0", which readFloat accepts but readInt rejects with
    // NumberFormatException.
    this.value = String.valueOf(value);
  }

  @Override
  public void writeDouble(final double value) {
    this.value = String.valueOf(value);
  }

  @Override
  public void copyInto(final ICellWriter destination) {
    destination.write(value);
  }

  @Override
  public String toString() {
    return "StringCell{value=" + value + "}";
  }
}
