package com.ixdaro.tech.core.internal.format.impl;

import java.time.Duration;

/** Formatting of times. */
public final class DateTimeUtils {

  private DateTimeUtils() {}

  /**
   * @param duration a duration
   * @return it as text, e.g. {@code 1h 02m 03.456s}, {@code 2m 03.456s} or {@code 3.456s}
   */
  public static String formatDuration(final Duration duration) {
    if (duration == null) {
      return "null";
    }
    final String sign = duration.isNegative() ? "-" : "";
    final Duration d = duration.abs();
    final long hours = d.toHours();
    final int minutes = d.toMinutesPart();
    final String seconds = String.format("%d.%03ds", d.toSecondsPart(), d.toMillisPart());
    if (hours > 0) {
      return String.format("%s%dh %02dm %s", sign, hours, minutes, pad(seconds));
    } else if (minutes > 0) {
      return String.format("%s%dm %s", sign, minutes, pad(seconds));
    }
    return sign + seconds;
  }

  private static String pad(final String seconds) {
    return seconds.indexOf('.') == 1 ? "0" + seconds : seconds;
  }
}
