/*
 * Renders a text table into an internal buffer. startTable stores the column widths and draws the
 * top border, then rows are added with addCells or addCenteredCell and separated with
 * addLineSeparator. endTableAndAppend draws the bottom border, moves the text into the caller's
 * builder and empties the buffer so the builder can be reused. Every cell is padded or cut to its
 * column width by align.
 */
package com.ixdaro.tech.core.internal.ui.impl;

import com.ixdaro.tech.core.internal.ui.ITableBuilder;
import java.util.Arrays;

/**
 * {@link ITableBuilder} drawing with {@code +}, {@code -} and {@code |}; too long contents are cut.
 */
public class TableBuilder implements ITableBuilder {

  private final StringBuilder table = new StringBuilder();

  private int[] widths = new int[0];

  @Override
  public void startTable(final int[] columnWidths) {
    // The widths are copied, so later changes to the caller's array do not shift the columns.
    this.widths = Arrays.copyOf(columnWidths, columnWidths.length);
    addLineSeparator();
  }

  @Override
  public void addCells(final Orientation orientation, final Object... cells) {
    table.append('|');
    for (int i = 0; i < widths.length; i++) {
      // Missing cells, or a null array, print as empty; cells beyond the number of columns are
      // dropped.
      final Object cell = cells != null && i < cells.length ? cells[i] : "";
      table.append(' ').append(align(String.valueOf(cell), widths[i], orientation)).append(" |");
    }
    table.append('\n');
  }

  @Override
  public void addCenteredCell(final String text) {
    // one cell as wide as all the columns and their borders
    int width = -3;
    for (final int w : widths) {
      width += w + 3;
    }
    // For widths 3 and 5, width is 3 + 5 + 3 = 11: both columns plus the " | " between them. With
    // no columns it stays -3, clamped to 0.
    table.append("| ").append(align(text, Math.max(width, 0), Orientation.CENTER)).append(" |\n");
  }

  @Override
  public void addLineSeparator() {
    table.append('+');
    for (final int w : widths) {
      table.append("-".repeat(w + 2)).append('+');
    }
    table.append('\n');
  }

  @Override
  public void endTableAndAppend(final StringBuilder sb) {
    addLineSeparator();
    sb.append(table);
    table.setLength(0);
  }

  private static String align(final String text, final int width, final Orientation orientation) {
    if (text.length() >= width) {
      return text.substring(0, width);
    }
    final int space = width - text.length();
    return switch (orientation) {
      case LEFT -> text + " ".repeat(space);
      case RIGHT -> " ".repeat(space) + text;
      // Odd padding puts the extra space on the right: 3 spaces give 1 on the left and 2 on the
      // right.
      case CENTER -> " ".repeat(space / 2) + text + " ".repeat(space - space / 2);
    };
  }

  @Override
  public String toString() {
    return table.toString();
  }
}
