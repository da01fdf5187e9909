package com.ixdaro.tech.core.internal.ui;

/** Builds a text table with fixed column widths. */
public interface ITableBuilder {

  /** Alignment of a cell content. */
  enum Orientation {
    /** Aligned on the left. */
    LEFT,
    /** Centered. */
    CENTER,
    /** Aligned on the right. */
    RIGHT
  }

  /**
   * Starts a table.
   *
   * @param columnWidths the width of each column, in characters
   */
  void startTable(int[] columnWidths);

  /**
   * Adds a row.
   *
   * @param orientation the alignment of the cells
   * @param cells one value per column (missing ones are empty)
   */
  void addCells(Orientation orientation, Object... cells);

  /** @param text a row made of one cell spanning the whole table, centered */
  void addCenteredCell(String text);

  /** Adds a separator line. */
  void addLineSeparator();

  /**
   * Ends the table and appends it.
   *
   * @param sb where the table is appended
   */
  void endTableAndAppend(StringBuilder sb);
}
