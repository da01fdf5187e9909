package com.ixdaro.tech.core.internal.util;

import java.util.Map;

/** Helpers on strings. */
public final class StringUtil {

  private StringUtil() {}

  /**
   * @param text a text
   * @param toEscape the sequence to escape
   * @param escape put before each occurrence of the sequence
   * @return the escaped text
   */
  public static String escape(final String text, final String toEscape, final String escape) {
    return text.replace(toEscape, escape + toEscape);
  }

  /**
   * @param template a text with {@code %{name}} placeholders
   * @param values the value of each name
   * @return the text with the placeholders replaced by their values
   */
  public static String format(final String template, final Map<?, ?> values) {
    String result = template;
    for (final Map.Entry<?, ?> e : values.entrySet()) {
      result = result.replace("%{" + e.getKey() + "}", String.valueOf(e.getValue()));
    }
    return result;
  }

  /**
   * @param a a text
   * @param b another text
   * @return the Levenshtein distance between them (number of single-character edits)
   */
  public static int distanceLevenshtein(final String a, final String b) {
    int[] previous = new int[b.length() + 1];
    int[] current = new int[b.length() + 1];
    for (int j = 0; j <= b.length(); j++) {
      previous[j] = j;
    }
    for (int i = 1; i <= a.length(); i++) {
      current[0] = i;
      for (int j = 1; j <= b.length(); j++) {
        final int cost = a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1;
        current[j] =
            Math.min(Math.min(current[j - 1] + 1, previous[j] + 1), previous[j - 1] + cost);
      }
      final int[] swap = previous;
      previous = current;
      current = swap;
    }
    return previous[b.length()];
  }
}
