package com.ixdaro.source.common.api;

/** A column calculator that reads its value at a position of the source record. */
public interface IIndexedColumnCalculator {

  /**
   * @return the position read in the source record, negative when not yet known
   */
  int getSourcePosition();

  /**
   * @param sourcePosition the position to read in the source record
   */
  void setSourcePosition(int sourcePosition);
}
