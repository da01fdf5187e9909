/*
 * Registers the Databricks direct-query plugin with the application by exposing its key, its
 * display name and an API factory entry that maps the DATABRICKS key to DatabricksDatabaseApi. It
 * also holds a static, replaceable supplier of version accessor factories.
 * getVersionAccessorFactory delegates to whatever supplier is set at call time. The default is
 * DatabricksUtils::getDefaultFactory, and code in the same package can swap it through
 * setVersionAccessorFactorySupplier. Because the field is static, a replacement affects every
 * later caller in the JVM, including database holders created afterwards.
 */
package com.ixdaro.vallarel.directquery.databricks.internal;

import com.ixdaro.vallarel.application.internal.directquery.IExternalDatabaseApiFactory;
import com.ixdaro.vallarel.application.private_.directquery.plugin.DirectQueryPlugin;
import com.ixdaro.vallarel.directquery.databricks.private_.DatabricksDatabaseApi;
import com.ixdaro.database.databricks.api.DatabricksDatabaseSettings;
import com.ixdaro.database.databricks.internal.DatabricksUtils;
import com.ixdaro.database.databricks.internal.config.DatabricksConfiguration;
import com.ixdaro.database.internal.setting.CreationContext;
import com.ixdaro.database.sql.internal.ASqlVersionAccessorFactory;
import com.ixdaro.database.sql.internal.jdbc.JdbcDataVersion;

import java.util.Map;

public final class DatabricksPlugin extends DirectQueryPlugin {

  private static final String NAME = "DirectQuery Databricks";

  private static final String KEY = "directquery-databricks";

  /**
   * Shared by all callers; DatabricksDatabaseHolder reads it through getVersionAccessorFactory
   * each time it creates a database, so a replacement applies to databases created after it.
   */
  private static VersionAccessorFactorySupplier versionAccessorFactorySupplier =
      DatabricksUtils::getDefaultFactory;

  @Override
  public String key() {
    return KEY;
  }

  @Override
  protected Map.Entry<String, IExternalDatabaseApiFactory> getApiFactory() {
    // The entry key is the same DATABRICKS value the API returns from getKey, and the constructor
    // reference serves as the factory that builds one API per call.
    return Map.entry(DatabricksDatabaseApi.DATABRICKS_KEY, DatabricksDatabaseApi::new);
  }

  @Override
  public String getName() {
    return NAME;
  }

  /**
   * Get the ASqlVersionAccessorFactory.
   *
   * @param creationContext the creation context.
   * @param configuration the databricks configuration to use
   * @param settings the databricks database settings to use
   * @return the versionAccessorFactory
   */
  public static ASqlVersionAccessorFactory<JdbcDataVersion> getVersionAccessorFactory(
      CreationContext creationContext,
      final DatabricksConfiguration configuration,
      final DatabricksDatabaseSettings settings) {
    // The supplier is read at call time rather than captured once, so the result follows the most
    // recent setVersionAccessorFactorySupplier call.
    return versionAccessorFactorySupplier.getFactory(creationContext, configuration, settings);
  }

  /**
   * Customizes how the version accessor is made for databricks.
   *
   * @param factorySupplier the supplier of factory function to use
   */
  static void setVersionAccessorFactorySupplier(VersionAccessorFactorySupplier factorySupplier) {
    DatabricksPlugin.versionAccessorFactorySupplier = factorySupplier;
  }

  /**
   * A functional interface, so any method reference or lambda taking these three parameters can
   * serve as the supplier, as the default one does.
   */
  @FunctionalInterface
  interface VersionAccessorFactorySupplier {

    ASqlVersionAccessorFactory<JdbcDataVersion> getFactory(
        CreationContext creationContext,
        final DatabricksConfiguration configuration,
        final DatabricksDatabaseSettings settings);
  }
}
