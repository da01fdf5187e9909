package com.ixdaro.tech.core.private_.properties;

import com.ixdaro.tech.core.api.logger.TechLoggerConstants;
import com.ixdaro.tech.core.api.properties.IxdaRoProperty;
import com.ixdaro.tech.core.api.properties.IIxdaRoPropertyResolver;
import com.ixdaro.tech.core.internal.log.LoggerSwitcher;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

/**
 * Checks that the properties are correctly set and log them if necessary.
 *
 * @see IxdaRoProperty Property descriptions
 */
@RequiredArgsConstructor
public class IxdaRoPropertyChecker {

  /** Logger for active viam properties. */
  private static final Logger LOGGER = TechLoggerConstants.PROPERTY_LOGGER;

  /**
   * A second logger under this class's own name, handed to LoggerSwitcher next to the property
   * logger for every warning.
   */
  private static final Logger OLD_LOGGER =
      Logger.getLogger(IxdaRoPropertyChecker.class.getName());

  private final IIxdaRoPropertyResolver resolver;

  /**
   * Checks all and logs relevant properties and returns a map using the properties currently
   * declared.
   *
   * @param resolver The resolver used to fetch properties.
   * @return The map of unmarshalled properties.
   */
  public static Map<IxdaRoProperty, Object> checkAll(
      @NonNull final IIxdaRoPropertyResolver resolver) {
    return new IxdaRoPropertyChecker(resolver).logAndFetch(LegacyIxdaRoProperty.values());
  }

  /**
   * Only properties whose fetched value is non-null are warned about and returned. A legacy
   * property with no new counterpart is warned about but left out of the map.
   */
  private Map<IxdaRoProperty, Object> logAndFetch(
          @NonNull final List<LegacyIxdaRoProperty> props) {
    // Keyed by the new property. If two legacy properties share a new property, the one later in
    // list order overwrites the earlier value.
    final Map<IxdaRoProperty, Object> map = new EnumMap<>(IxdaRoProperty.class);
    props.forEach(
            p -> {
              final Object value = resolver.fetch(p);
              if (value != null) {
                // The message is passed as a supplier, so it is only built when the warning is
                // produced.
                LoggerSwitcher.warning(
                        OLD_LOGGER,
                        LOGGER,
                        p::warningMessage);

                final var newProp = p.getNewProperty();
                if (newProp != null) {
                  map.put(newProp, value);
                }
              }
            });
    return map;
  }
}
