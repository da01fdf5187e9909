package com.ixdaro.tech.core.internal.cell.impl;

import com.ixdaro.tech.core.api.cell.ICellWriter;
import com.ixdaro.tech.core.api.cell.IWritableCell;

import java.util.Objects;

/**
 * ICell containing any kind of object.
 *
 * <p>Reading from this cell when it does not contain the expected type throws an {@link
 * IllegalStateException}.
 *
 */
public final class ObjectCell implements IWritableCell {

  /** Content of the cell. Can be <code>null</code> to mean "empty". */
  private Object value;

  private ObjectCell(Object value) {
    this.value = value;
  }

  public static ObjectCell empty() {
    return new ObjectCell(null);
  }

  public static ObjectCell of(Object value) {
    return new ObjectCell(value);
  }

  @Override
  public Object read() {
    return this.value;
  }

  @Override
  public boolean readBoolean() {
    // Only a Boolean is accepted. An empty cell or any other type throws IllegalStateException.
    return this.value instanceof Boolean
        ? ((boolean) (Boolean) this.value)
        : throwError(
            "Cannot read from a "
                + this.getClass().getSimpleName()
                + " that did not contain an instance of "
                + Boolean.class.getSimpleName());
  }

  @Override
  public int readInt() {
    try {
      // Any Number is accepted with Java narrowing, e.g. a Long 5000000000 reads as 705032704 and
      // a Double 2.9 as 2. An empty cell throws NullPointerException here, because casting null
      // succeeds.
      return ((Number) this.value).intValue();
    } catch (ClassCastException exception) {
      return throwError(
          "Cannot read from a "
              + this.getClass().getSimpleName()
              + " that did not contain an instance of "
              + Number.class.getSimpleName());
    }
  }

  @Override
  public long readLong() {
    try {
      // As in readInt, an empty cell throws NullPointerException, not IllegalStateException.
      return ((Number) this.value).longValue();
    } catch (ClassCastException exception) {
      return throwError(
          "Cannot read from a "
              + this.getClass().getSimpleName()
              + " that did not contain an instance of "
              + Number.class.getSimpleName());
    }
  }

  @Override
  public float readFloat() {
    try {
      // Doubles outside float range become infinity and large longs lose precision.
      return ((Number) this.value).floatValue();
    } catch (ClassCastException exception) {
      return throwError(
          "Cannot read from a "
              + this.getClass().getSimpleName()
              + " that did not contain an instance of "
              + Number.class.getSimpleName());
    }
  }

  @Override
  public double readDouble() {
    try {
      return ((Number) this.value).doubleValue();
    } catch (ClassCastException exception) {
      return throwError(
          "Cannot read from a "
              + this.getClass().getSimpleName()
              + " that did not contain an instance of "
              + Number.class.getSimpleName());
    }
  }

  @Override
  public boolean isNull() {
    // Null is the only marker of an empty cell.
    return Objects.isNull(this.value);
  }

  @Override
  public void write(Object value) {
    this.value = value;
  }

  @Override
  public void writeNull() {
    this.value = null;
  }

  /** Writes whatever {@link #read()} returns into the destination. */
  @Override
  public void copyInto(final ICellWriter destination) {
    // The stored reference itself is written, so both cells share any mutable object.
    destination.write(this.read());
  }

  @Override
  public void writeBoolean(boolean value) {
    // Primitive writes are boxed, so any numeric read works afterwards with conversion.
    this.value = value;
  }

  @Override
  public void writeInt(int value) {
    this.value = value;
  }

  @Override
  public void writeLong(long value) {
    this.value = value;
  }

  @Override
  public void writeDouble(double value) {
    this.value = value;
  }

  @Override
  public void writeFloat(float value) {
    this.value = value;
  }

  /**
   * Throw an {@link IllegalStateException} with the given message.
   *
   * <p>The return type is generified to not interfere in the return type inference if necessary.
   *
   * @param msg the message to add to the exception
   * @return nothing
   */
  private <T> T throwError(final String msg) {
    // Never returns; the generic return type only lets callers use it as an expression.
    throw new IllegalStateException(msg);
  }

  @Override
  public String toString() {
    return this.getClass().getSimpleName() + "{value=" + this.read() + "}";
  }
}
