package com.ixdaro.tech.core.api.cell;

/** Holds one value that can be read. */
public interface IReadableCell {

  /** @return the value, possibly {@code null} */
  Object read();

  /** @return the value as a boolean */
  boolean readBoolean();

  /** @return the value as an int */
  int readInt();

  /** @return the value as a long */
  long readLong();

  /** @return the value as a float */
  float readFloat();

  /** @return the value as a double */
  double readDouble();

  /** @return whether the value is {@code null} */
  boolean isNull();

  /** @param destination where the value is written */
  void copyInto(ICellWriter destination);
}
