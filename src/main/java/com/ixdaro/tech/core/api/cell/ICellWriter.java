package com.ixdaro.tech.core.api.cell;

/** Writes one value. */
public interface ICellWriter {

  /** @param value the value, possibly {@code null} */
  void write(Object value);

  /** Writes {@code null}. */
  void writeNull();

  /** @param value the value */
  void writeBoolean(boolean value);

  /** @param value the value */
  void writeInt(int value);

  /** @param value the value */
  void writeLong(long value);

  /** @param value the value */
  void writeFloat(float value);

  /** @param value the value */
  void writeDouble(double value);

  /** @param source the cell whose value is written */
  default void writeFromCell(final IReadableCell source) {
    source.copyInto(this);
  }
}
