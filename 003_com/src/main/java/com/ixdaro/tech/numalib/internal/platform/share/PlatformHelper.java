package com.ixdaro.tech.numalib.internal.platform.share;

import com.ixdaro.tech.core.api.properties.IxdaRoProperty;
import com.ixdaro.tech.core.api.properties.PropertyRegistry;
import com.ixdaro.tech.numalib.internal.platform.IPlatform;
import com.ixdaro.tech.numalib.internal.platform.linux.LinuxPlatform;
import com.ixdaro.tech.numalib.private_.platform.share.SharePlatform;
import com.ixdaro.tech.numalib.private_.platform.solaris.SolarisPlatform;
import com.ixdaro.tech.numalib.private_.platform.win.WindowsPlatform;
import com.sun.jna.Platform;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds the platform chosen once, when the class loads. Every later reader of CURRENT_PLATFORM
 * sees that single instance.
 */
public final class PlatformHelper {

  /** Current operating system instance. */
  public static IPlatform CURRENT_PLATFORM;

  private static final Logger LOGGER = Logger.getLogger(PlatformHelper.class.getName());

  // Initialization of the platform instance
  static {
    try {
      // The checks run in order: Windows, then Linux, then Solaris. Any other OS falls back to
      // SharePlatform.
      final IPlatform platform =
          Platform.isWindows()
              ? WindowsPlatform.getInstance()
              : Platform.isLinux()
                  ? LinuxPlatform.getInstance()
                  : Platform.isSolaris()
                      ? SolarisPlatform.getInstance()
                      : SharePlatform.getInstance();

      final String allowedNodesProperty =
          PropertyRegistry.getString(IxdaRoProperty.ALLOWED_NODES_PROPERTY);
      final String allowedProcsProperty =
          PropertyRegistry.getString(IxdaRoProperty.ALLOWED_PROCESSORS_PROPERTY);
      // Either property turns on the VirtualPlatform wrapper, but the processors property is
      // rejected unless the nodes property is also set.
      if (allowedNodesProperty != null || allowedProcsProperty != null) {
        if (allowedNodesProperty == null) {
          throw new IllegalArgumentException(
              "Cannot use the property "
                  + IxdaRoProperty.ALLOWED_PROCESSORS_PROPERTY.toString()
                  + " without "
                  + IxdaRoProperty.ALLOWED_NODES_PROPERTY.toString());
        } else {
          // For example, nodes "0-2,4" become {0, 1, 2, 4}. When no processor count is given, -1
          // is passed.
          CURRENT_PLATFORM =
              new VirtualPlatform(
                  platform,
                  expandRange(parseRangeDefinition(allowedNodesProperty, ",", "-")),
                  allowedProcsProperty != null ? Integer.parseInt(allowedProcsProperty) : -1);
        }
      } else {
        CURRENT_PLATFORM = platform;
      }

      // The guard avoids building the message string when FINE logging is disabled.
      if (LOGGER.isLoggable(Level.FINE)) {
        LOGGER.fine("Created platform " + CURRENT_PLATFORM);
      }
    } catch (Throwable t) {
      // A failure here makes later uses of the class throw NoClassDefFoundError without this
      // cause, so the trace is printed before rethrowing.
      t.printStackTrace();
      throw t;
    }
  }

  private PlatformHelper() {
    // Nothing to do here
  }

  /**
   * Parses a range definition. Individuals and ranges can also be aggregated using a separator.
   *
   * @param rangeString The range definition. E.g. "1-2,4".
   * @param individualSeparator The separator used to distinguish different ranges/individuals. E.g.
   *     ",".
   * @param rangeSeparator The separator used to distinguish the lower limit from the upper limit of
   *     a range. E.g. "-".
   * @return A two-dimensional array. Each subarray represents a range. The first and second value
   *     of a subarray correspond to the lower limit and the upper limit of a range respectively.
   */
  public static int[][] parseRangeDefinition(
      final String rangeString, final String individualSeparator, final String rangeSeparator) {
    // Both separators are regular expressions for String.split. Tokens are not trimmed, so "1, 2"
    // fails, and an empty input yields one empty token that Integer.parseInt rejects.
    final String[] allowedNodesStr = rangeString.split(individualSeparator);
    final List<int[]> allowedNodes = new ArrayList<>();

    for (int i = 0; i < allowedNodesStr.length; i++) {
      final String[] range = allowedNodesStr[i].split(rangeSeparator);
      int min;
      int max;
      if (range.length > 1) {
        if (range.length > 2) {
          throw new IllegalArgumentException(
              "The argument "
                  + allowedNodesStr[i]
                  + " is invalid. Please use only one separator ("
                  + rangeSeparator
                  + ")");
        }
        final int limit0 = Integer.parseInt(range[0]);
        final int limit1 = Integer.parseInt(range[1]);
        // Reversed bounds are normalized, so "3-1" gives {1, 3}.
        min = Math.min(limit0, limit1);
        max = Math.max(limit0, limit1);
      } else {
        // A single value n becomes the range {n, n}.
        min = max = Integer.parseInt(allowedNodesStr[i]);
      }
      allowedNodes.add(new int[] {min, max});
    }

    return allowedNodes.toArray(new int[0][]);
  }

  /**
   * Expands a union of ranges to a list of individuals.
   *
   * @param rangeUnion The ranges defining the union to expand.
   * @return The expanded union. For instance, the parameter {{0, 2}, {3, 3}} will give {0, 1, 2,
   *     3}.
   */
  protected static int[] expandRange(final int[][] rangeUnion) {
    // The order of the input is kept and overlaps are not merged. For example, {{0, 2}, {1, 1}}
    // gives {0, 1, 2, 1}.
    final List<Integer> allowedNodes = new ArrayList<>();

    for (final int[] range : rangeUnion) {
      for (int i = range[0]; i <= range[1]; i++) {
        allowedNodes.add(i);
      }
    }

    return toIntArray(allowedNodes);
  }

  /**
   * Each element is unboxed, so a null element throws NullPointerException.
   */
  protected static int[] toIntArray(final List<Integer> l) {
    final int[] res = new int[l.size()];
    int i = 0;
    for (final Integer integer : l) {
      res[i] = integer;
      i++;
    }
    return res;
  }
}
