package com.ixdaro.tech.core.internal.log;

import java.text.MessageFormat;

/** Builds messages from {@link MessageFormat} patterns ({@code {0}}, {@code {1}}...). */
public final class MessageUtil {

  private MessageUtil() {}

  /**
   * @param pattern the pattern
   * @param parameters the values substituted in the pattern
   * @return the message, or the pattern itself when there is no parameter
   */
  public static String formMessage(final String pattern, final Object... parameters) {
    if (pattern == null || parameters == null || parameters.length == 0) {
      return pattern;
    }
    try {
      return MessageFormat.format(pattern, parameters);
    } catch (final IllegalArgumentException e) {
      final StringBuilder sb = new StringBuilder(pattern);
      for (final Object p : parameters) {
        sb.append(' ').append(p);
      }
      return sb.toString();
    }
  }
}
