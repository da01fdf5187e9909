package com.ixdaro.vallarel.application.private_.loading;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The {@link DataTableFactory}s installed, by key. */
public final class DataTablesRegistry {

  private static final Map<String, DataTableFactory<?>> FACTORIES = new ConcurrentHashMap<>();

  private DataTablesRegistry() {}

  /**
   * Registers a factory under its key, replacing the one registered under the same key.
   *
   * @param factory the factory
   */
  public static void register(final DataTableFactory<?> factory) {
    FACTORIES.put(factory.getKey(), factory);
  }

  /**
   * @param key the key of a factory
   */
  public static void unregister(final String key) {
    FACTORIES.remove(key);
  }

  /**
   * @param key the key of a factory
   * @return the factory registered under the key
   * @throws IxdaRoRuntimeException when none is
   */
  public static DataTableFactory<?> get(final String key) {
    final DataTableFactory<?> factory = FACTORIES.get(key);
    if (factory == null) {
      throw new IxdaRoRuntimeException(
          "No data table factory registered for " + key + ". Registered: " + FACTORIES.keySet());
    }
    return factory;
  }
}
