package com.ixdaro.database.datastore.private_.transaction.impl;

import com.ixdaro.tech.mvcc.api.IEpoch;

import java.util.Properties;

/**
 * Utility class for the {@link TransactionManager}.
 *
 */
public class TransactionManagerUtil {

  private TransactionManagerUtil() {
    // Not instantiable
  }

  /**
   * Retrieve, from a properties parameters, the branch.
   *
   * @param properties the properties to read, may be null
   * @return the specified branch.
   */
  public static String getBranch(Properties properties) {
    // Falls back to the master branch name when properties are null or have no BRANCH key.
    return getProperty(properties, "BRANCH", IEpoch.MASTER_BRANCH_NAME);
  }

  /**
   * Retrieve, from a properties parameters, the parent branch.
   *
   * @param properties the properties to read, may be null
   * @return the specified parent branch.
   */
  public static String getParentBranch(Properties properties) {
    // The parent branch has no default, so this returns null when it is absent.
    return getProperty(properties, "PARENT_BRANCH", null);
  }

  private static String getProperty(Properties properties, String key, String defaultV) {
    // A null properties object behaves like an empty one and yields the default.
    if (null == properties) {
      return defaultV;
    }
    return properties.getProperty(key, defaultV);
  }
}
