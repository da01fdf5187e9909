package com.ixdaro.tech.numalib.private_.jna.impl;

import com.ixdaro.tech.core.api.logger.TechLoggerConstants;
import com.ixdaro.tech.core.internal.log.LoggerSwitcher;
import com.ixdaro.tech.numalib.private_.jna.IJnaEnum;
import com.sun.jna.FromNativeContext;
import com.sun.jna.ToNativeContext;
import com.sun.jna.TypeConverter;

import java.util.logging.Logger;

/**
 * Converter for {@link IJnaEnum} objects usable by JNA to map native value to Java enum and
 * vice-versa.
 *
 * <p>It is designed to transform {@link IJnaEnum} into their associated numerical values in the
 * native code C/C++ world and vice-versa.
 */
public class EnumConverter implements TypeConverter {

  /** Logger. */
  private static final Logger LOGGER = TechLoggerConstants.NUMA_LOGGER;

  /** Outdated logger. */
  private static final Logger OLD_LOGGER = Logger.getLogger(EnumConverter.class.getName());

  /** {@inheritDoc} */
  @Override
  public Object fromNative(final Object input, final FromNativeContext context) {
    // the input is provided by native code and is therefore an integer
    final Integer i = (Integer) input;
    // we just read what has been asked to be converted into
    final Class<?> targetClass = context.getTargetType();
    // check it's actually an IJnaEnum for conversion
    if (IJnaEnum.class.isAssignableFrom(targetClass)) {
      // by contract, one invokes IJnaEnum.getForValue(int)
      final IJnaEnum<?> instance;
      // IJnaEnum interface does not allow us to grab any enum instance, we can just hope to grab
      // the first one
      final Object[] enums = targetClass.getEnumConstants();
      // ensures that there is at least one enum defined to grab
      if (enums.length > 0) {
        // retrieve any value of the enum
        instance = (IJnaEnum<?>) enums[0];
        // return the result of getForValue, might be null if the value was invalid in the enum
        return instance.getForValue(i);
      } else {
        // An enum with no constants has no instance to call getForValue on, so the number cannot
        // be converted; it is logged and null returned.
        LoggerSwitcher.severe(
            OLD_LOGGER,
            LOGGER,
            () ->
                "Could not convert desired enum type "
                    + targetClass.getName()
                    + ", no valid values are defined.");
      }
    }
    // Null is returned for an enum with no constants and for a target that is not an IJnaEnum. It
    // cannot be told apart from an unknown number returned as null by getForValue.
    return null;
  }

  /** {@inheritDoc} */
  @Override
  public Object toNative(final Object input, final ToNativeContext context) {
    // the input is provided by java and is therefore an IJnaEnum<?>
    final IJnaEnum<?> enumValue = (IJnaEnum<?>) input;
    // return the associated integer
    return enumValue.getIntValue();
  }

  /** {@inheritDoc} */
  @Override
  public Class<?> nativeType() {
    // Declares the native side as an int, so fromNative receives an Integer, which its cast relies
    // on, and enum values must fit in an int.
    return Integer.class;
  }
}
