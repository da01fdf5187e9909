package com.ixdaro.database.internal.observability;

/**
 * Lists all the possible objects that can be counted when measuring how much data was read/written.
 *
 */
public enum CountedObject {
  /**
   * The label is what toString returns and shows up in log lines.
   */
  STREAM("stream(s)"),
  BATCH("batch(s)"),
  ROW("row(s)");

  /** The label matching the counted object. */
  private final String label;

  /**
   * @param label the label associated to the counted data
   */
  CountedObject(final String label) {
    this.label = label;
  }

  /**
   * ObjectCount relies on this, for example "3 row(s)".
   */
  @Override
  public String toString() {
    return this.label;
  }
}
