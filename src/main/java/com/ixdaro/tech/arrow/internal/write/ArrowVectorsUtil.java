package com.ixdaro.tech.arrow.internal.write;

import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.core.api.logger.TechLoggerConstants;
import com.ixdaro.tech.core.api.registry.IFactoryValue;
import com.ixdaro.tech.core.api.registry.Registry;
import com.ixdaro.tech.core.internal.log.LoggerSwitcher;

import java.util.logging.Logger;

import org.apache.arrow.memory.RootAllocator;

/**
 * Utility class for {@link IArrowVectorFeeder}s.
 */
public final class ArrowVectorsUtil {

  private ArrowVectorsUtil() {}

  /**
   * A single allocator is shared by every feeder created here. Long.MAX_VALUE leaves it with no
   * practical limit.
   */
  private static final RootAllocator allocator = new RootAllocator(Long.MAX_VALUE);

  private static final Logger LOGGER = TechLoggerConstants.ARROW_LOGGER;

  private static final Logger OLD_LOGGER = Logger.getLogger(ArrowVectorsUtil.class.getSimpleName());

  /**
   * Returns the {@link IArrowVectorFeeder} for the given type and name.
   *
   * @param name of the feeder
   * @param type of the column to feed
   *
   * @return the corresponding {@link IArrowVectorFeeder}
   */
  public static IArrowVectorFeeder createVector(final String name, final String type) {

    // Get the feeder factory registered for this type
    final IFactoryValue<IArrowVectorFeeder> arrowVectorFeederFactory =
        Registry.getExtendedPlugin(IArrowVectorFeeder.class).valueOf(type);
    // Types with no registered factory fall back to a string feeder instead of failing. The
    // fallback is logged.
    if (arrowVectorFeederFactory != null) {
      // The factory receives the shared allocator and the feeder name.
      return arrowVectorFeederFactory.create(allocator, name);
    } else {
      LoggerSwitcher.info(OLD_LOGGER,
          LOGGER,
          () -> "No Arrow vector feeder found for "
              + type
              + ", creating a "
              + StringArrowVectorFeeder.class.getSimpleName()
              + " instead.");
      return new StringArrowVectorFeeder(allocator, name);
    }
  }

  /**
   * Builds the arrow vector feeder plugin key from its class.
   *
   * @param type the Arrow vector feeder {@link Class}
   * @return the plugin key
   */
  public static String getPluginKeyFrom(final Class<?> type) {
    // This key form uses the class simple name. The feeders in this package build their keys from
    // the data type instead.
    return type.getSimpleName();
  }

  /**
   * Builds the arrow vector feeder plugin key from its data type.
   *
   * @param dataType the data type fed by the Arrow vector feeder
   * @return the plugin key
   */
  public static String getPluginKeyFrom(final int dataType) {
    // This form uses the type string, which is the same value as the type passed to createVector.
    return Types.getTypeString(dataType);
  }
}
