/*
 * Picks the native platform implementation once, at class initialization, and publishes it through
 * CURRENT_PLATFORM. If the node and processor properties are set, that implementation is wrapped
 * in a VirtualPlatform limited to the configured NUMA nodes and processor count. The first static
 * block runs getPlatform, reads the two properties, and turns the node list into indexes with
 * parseRangeDefinition then expandRange. The second static block runs afterwards and registers a
 * CRaC resource whose afterRestore repeats detection and compares the result with
 * DETECTED_PLATFORM. A failure in the first block makes the class unusable.
 */
package com.ixdaro.tech.numalib.internal.platform.share;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.logger.TechLoggerConstants;
import com.ixdaro.tech.core.api.properties.IxdaRoProperty;
import com.ixdaro.tech.core.api.properties.PropertyRegistry;
import com.ixdaro.tech.core.internal.log.LoggerSwitcher;
import com.ixdaro.tech.numalib.internal.platform.IPlatform;
import com.ixdaro.tech.numalib.internal.platform.linux.LinuxPlatform;
import com.ixdaro.tech.numalib.private_.platform.share.SharePlatform;
import com.ixdaro.tech.numalib.private_.platform.solaris.SolarisPlatform;
import com.ixdaro.tech.numalib.private_.platform.win.WindowsPlatform;
import com.sun.jna.Platform;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.crac.Context;
import org.crac.Core;
import org.crac.Resource;

/**
 * The helper class with a single access point to the properly initialized {@link #CURRENT_PLATFORM}.
 *
 */
public final class PlatformHelper {

  /**
   * Private so the class only holds static state and helpers.
   */
  private PlatformHelper() {
  }
  /** The logger. */
  private static final Logger LOGGER = TechLoggerConstants.NUMA_LOGGER;
  private static final Logger OLD_LOGGER = Logger.getLogger(PlatformHelper.class.getName());

  /** The platform of the current machine. */
  public static IPlatform CURRENT_PLATFORM;

  /** The platform detected on the current machine, before any virtual wrapping. */
  private static IPlatform DETECTED_PLATFORM;

  static {
    try {
      IPlatform platform = getPlatform();
      // Kept apart from CURRENT_PLATFORM so the restore check compares native platforms even when
      // the current one is virtual.
      DETECTED_PLATFORM = platform;
      String allowedNodesProperty = PropertyRegistry.getString(IxdaRoProperty.ALLOWED_NODES_PROPERTY);
      String allowedProcessorsProperty = PropertyRegistry.getString(IxdaRoProperty.ALLOWED_PROCESSORS_PROPERTY);
      // With neither property set, the detected platform is used as is. A processor count alone is
      // rejected. A node list alone gives a VirtualPlatform with -1, which it treats as "use the
      // underlying processor count".
      if (allowedNodesProperty == null && allowedProcessorsProperty == null) {
        CURRENT_PLATFORM = platform;
      } else {
        if(allowedNodesProperty == null) {
          throw new IllegalArgumentException("Cannot use the property " + IxdaRoProperty.ALLOWED_PROCESSORS_PROPERTY + " without " + IxdaRoProperty.ALLOWED_NODES_PROPERTY + ".");
        }
        // Example: nodes "0-1,3" and processors "8" give a VirtualPlatform over nodes [0, 1, 3]
        // that reports 8 processors; a non-numeric processor value throws NumberFormatException
        // here.
        CURRENT_PLATFORM = new VirtualPlatform(
          platform,
          expandRange(parseRangeDefinition(allowedNodesProperty, ",", "-")),
          allowedProcessorsProperty != null ? Integer.parseInt(allowedProcessorsProperty) : -1);
      }
      LoggerSwitcher.fine(OLD_LOGGER, LOGGER, () -> "Created platform " + CURRENT_PLATFORM);
    } catch (Throwable t) {
      // The trace is printed before rethrowing because a static initializer failure surfaces as an
      // ExceptionInInitializerError, and later uses of the class get NoClassDefFoundError.
      t.printStackTrace();
      throw t;
    }
  }

  /**
   * Parse the range definition of the platform
   *
   * @param rangeString        the range definition
   * @param individualSeparator the separator between ranges
   * @param rangeSeparator     the separator between the start and end of a range
   * @return a 2D array of range indexes
   */
  public static int[][] parseRangeDefinition(String rangeString, String individualSeparator, String rangeSeparator) {
    String[] allowedNodesStr = rangeString.split(individualSeparator);

    List<int[]> allowedNodes = new ArrayList<>();

    for (String allowedNode : allowedNodesStr) {
      String[] range = allowedNode.split(rangeSeparator);
      int min;
      int max;
      if (range.length > 1) {
        if (range.length > 2) {
          throw new IllegalArgumentException(
            "The argument " + allowedNode + " is invalid. Please use only one separator (" + rangeSeparator + ").");
        }
        int limit0 = Integer.parseInt(range[0]);
        int limit1 = Integer.parseInt(range[1]);
        min = Math.min(limit0, limit1);
        max = Math.max(limit0, limit1);
      } else {
        min = max = Integer.parseInt(allowedNode);
      }
      allowedNodes.add(new int[] {min, max});
    }
    return allowedNodes.toArray(new int[0][] );
  }

  /**
   * Lists every value of each inclusive range in order and keeps overlaps. So {0,2}, {5,5} gives
   * [0,1,2,5], and {0,1}, {1,1} gives [0,1,1].
   */
  private static int[] expandRange(int[][] rangeUnion) {
    List<Integer> allowedNodes = new ArrayList<>();
    for (int[] range : rangeUnion) {
      for (int value = range[0]; value <= range[1]; value++) {
        allowedNodes.add(value);
      }
    }
    return toIntArray(allowedNodes);
  }

  private static int[] toIntArray(List<Integer> list) {
    int[] res = new int[list.size()];
    int i = 0;
    for (Integer integer : list) {
      res[i] = integer;
      i++;
    }
    return res;
  }

  /**
   * Checked in the order Windows, Linux, Solaris; any other operating system falls back to
   * SharePlatform.
   */
  private static IPlatform getPlatform() {
    if (Platform.isWindows()) {
      return WindowsPlatform.getInstance();
    } else if (Platform.isLinux()) {
      return LinuxPlatform.getInstance();
    } else if (Platform.isSolaris()) {
      return SolarisPlatform.getInstance();
    } else {
      return SharePlatform.getInstance();
    }
  }

  private static final Resource CRAC_HANDLER = new Resource() {
    @Override
    public void beforeCheckpoint(Context<? extends Resource> context) {
      // Nothing to do
    }

    @Override
    public void afterRestore(Context<? extends Resource> context) {
      // Detection runs again after restore and is compared by reference with the platform stored
      // at startup; a mismatch throws and fails the restore.
      if (getPlatform() != DETECTED_PLATFORM) {
        throw new IxdaRoRuntimeException(String.format("You cannot restore the application on a different platform. Current platform: %s, previous platform: %s.",
          getPlatform(),
          CURRENT_PLATFORM));
      }
    }
  };

  static {
    // This block follows the first in source order, so registration happens only after platform
    // setup has succeeded.
    Core.getGlobalContext().register(CRAC_HANDLER);
  }
}
