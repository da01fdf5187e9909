package com.ixdaro.vallarel.application.api.directquery.impl;

import com.ixdaro.vallarel.application.internal.directquery.IExternalDatabaseApiFactory;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListMap;

/** The factories of the external (DirectQuery) database APIs, by database key. */
public final class ExternalDatabaseApiFactoryRegistry {

  private static final Map<String, IExternalDatabaseApiFactory> FACTORIES =
      new ConcurrentSkipListMap<>();

  private ExternalDatabaseApiFactoryRegistry() {}

  /**
   * @param key a database key, such as {@code "REDSHIFT"}
   * @return whether a factory is registered under this key
   */
  public static boolean containsKey(final String key) {
    return FACTORIES.containsKey(key);
  }

  /**
   * Registers a factory, replacing the one registered under the same key.
   *
   * @param key the database key
   * @param factory the factory
   */
  public static void registerApiFactory(final String key, final IExternalDatabaseApiFactory factory) {
    FACTORIES.put(key, factory);
  }

  /**
   * @param key a database key
   * @return the factory registered under this key, or {@code null}
   */
  public static IExternalDatabaseApiFactory get(final String key) {
    return FACTORIES.get(key);
  }

  /**
   * @return the registered database keys, sorted
   */
  public static Set<String> keys() {
    return Collections.unmodifiableSet(FACTORIES.keySet());
  }
}
