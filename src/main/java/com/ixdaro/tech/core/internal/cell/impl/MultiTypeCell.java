/*
 * Keeps whichever value was last written, tagged by a Kind: int, long and boolean writes share
 * longValue, float and double writes share doubleValue, and any object is kept as OBJECT. Only the
 * kind decides which field is live, so stale numbers in the other fields are ignored. Reads of the
 * matching kind return the field directly, while other reads box through read() and use the
 * conversions of Number. copyInto replays the value through the writer method of its kind, so the
 * destination gets the same primitive call that filled this cell.
 */
package com.ixdaro.tech.core.internal.cell.impl;

import com.ixdaro.tech.core.api.cell.ICellWriter;
import com.ixdaro.tech.core.api.cell.IWritableCell;

/**
 * A reusable cell holding a value of any type; a primitive value is kept without boxing and read
 * back with the conversions of {@link Number}.
 */
public final class MultiTypeCell implements IWritableCell {

  private enum Kind {
    NULL, OBJECT, BOOLEAN, INT, LONG, FLOAT, DOUBLE
  }

  /**
   * A new cell starts as NULL, so empty() needs no write.
   */
  private Kind kind = Kind.NULL;

  private Object object;

  /**
   * Holds INT, LONG and BOOLEAN values; an INT is stored widened and cut back to int on read, a
   * BOOLEAN as 1 or 0.
   */
  private long longValue;

  private double doubleValue;

  private MultiTypeCell() {}

  /** @return a cell holding {@code null} */
  public static MultiTypeCell empty() {
    return new MultiTypeCell();
  }

  /**
   * @param value the value
   * @return a cell holding it
   */
  public static MultiTypeCell of(final Object value) {
    final MultiTypeCell cell = new MultiTypeCell();
    cell.write(value);
    return cell;
  }

  @Override
  public Object read() {
    // Each arm is boxed to its own wrapper, so an INT reads as Integer and a FLOAT as Float, not
    // as Long or Double.
    return switch (kind) {
      case NULL -> null;
      case OBJECT -> object;
      case BOOLEAN -> longValue != 0;
      case INT -> (int) longValue;
      case LONG -> longValue;
      case FLOAT -> (float) doubleValue;
      case DOUBLE -> doubleValue;
    };
  }

  @Override
  public boolean readBoolean() {
    return switch (kind) {
      case BOOLEAN -> longValue != 0;
      // An OBJECT must be a Boolean; any other object fails the cast with ClassCastException,
      // while NULL and numeric kinds reach the default and throw IllegalStateException.
      case OBJECT -> (Boolean) object;
      default -> throw new IllegalStateException("The cell does not hold a boolean: " + read());
    };
  }

  /**
   * Serves reads that cross kinds; NULL, BOOLEAN and objects that are not Numbers throw
   * IllegalStateException here.
   */
  private Number number() {
    final Object value = read();
    if (value instanceof Number n) {
      return n;
    }
    throw new IllegalStateException("The cell does not hold a number: " + value);
  }

  @Override
  public int readInt() {
    // After writeLong(4294967297L) this gives 1, the low 32 bits; after writeDouble(2.9) it goes
    // through Double.intValue and gives 2.
    return kind == Kind.INT || kind == Kind.LONG ? (int) longValue : number().intValue();
  }

  @Override
  public long readLong() {
    return kind == Kind.INT || kind == Kind.LONG ? longValue : number().longValue();
  }

  @Override
  public float readFloat() {
    // A LONG goes through Long.floatValue, so writeLong(16777217L) reads back as 16777216.0f.
    return kind == Kind.FLOAT || kind == Kind.DOUBLE ? (float) doubleValue : number().floatValue();
  }

  @Override
  public double readDouble() {
    return kind == Kind.FLOAT || kind == Kind.DOUBLE ? doubleValue : number().doubleValue();
  }

  @Override
  public boolean isNull() {
    return kind == Kind.NULL;
  }

  @Override
  public void write(final Object value) {
    this.object = value;
    // A boxed number written here stays OBJECT rather than becoming INT or LONG, so copyInto hands
    // it on through write, not writeInt.
    this.kind = value == null ? Kind.NULL : Kind.OBJECT;
  }

  @Override
  public void writeNull() {
    write(null);
  }

  @Override
  public void writeBoolean(final boolean value) {
    set(Kind.BOOLEAN, value ? 1 : 0);
  }

  @Override
  public void writeInt(final int value) {
    set(Kind.INT, value);
  }

  @Override
  public void writeLong(final long value) {
    set(Kind.LONG, value);
  }

  private void set(final Kind kind, final long value) {
    this.kind = kind;
    this.longValue = value;
    // Clearing object drops the reference to any earlier OBJECT value; doubleValue is left stale
    // because the kind no longer points at it.
    this.object = null;
  }

  @Override
  public void writeFloat(final float value) {
    setDouble(Kind.FLOAT, value);
  }

  @Override
  public void writeDouble(final double value) {
    setDouble(Kind.DOUBLE, value);
  }

  private void setDouble(final Kind kind, final double value) {
    this.kind = kind;
    this.doubleValue = value;
    // Same as in set: the object reference is dropped and longValue is left stale.
    this.object = null;
  }

  @Override
  public void copyInto(final ICellWriter destination) {
    switch (kind) {
      case NULL -> destination.writeNull();
      // The object goes to the destination's generic write, which decides how to convert it.
      case OBJECT -> destination.write(object);
      case BOOLEAN -> destination.writeBoolean(longValue != 0);
      case INT -> destination.writeInt((int) longValue);
      case LONG -> destination.writeLong(longValue);
      case FLOAT -> destination.writeFloat((float) doubleValue);
      case DOUBLE -> destination.writeDouble(doubleValue);
      default -> throw new IllegalStateException();
    }
  }

  @Override
  public String toString() {
    return "MultiTypeCell{value=" + read() + "}";
  }
}
