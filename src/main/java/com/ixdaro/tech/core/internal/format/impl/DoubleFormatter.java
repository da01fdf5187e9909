package com.ixdaro.tech.core.internal.format.impl;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/** Formats {@code double} values with a {@link DecimalFormat} pattern; thread-safe. */
public class DoubleFormatter {

  private final DecimalFormat format;

  /**
   * @param locale the locale of the symbols
   * @param pattern the {@link DecimalFormat} pattern, e.g. {@code #.##}
   */
  public DoubleFormatter(final Locale locale, final String pattern) {
    this.format = new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(locale));
  }

  /**
   * @param value a value
   * @return its text
   */
  public synchronized String format(final double value) {
    return format.format(value);
  }
}
