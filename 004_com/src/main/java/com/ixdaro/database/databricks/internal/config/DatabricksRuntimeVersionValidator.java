package com.ixdaro.database.databricks.internal.config;

import com.ixdaro.database.commons.internal.config.SingleDigitVersion;
import com.ixdaro.database.commons.internal.config.SingleDigitVersionValidator;

/**
 * Databricks Runtime version support policy:
 * - versions >=12 SUPPORTED.
 * - versions <=8 INCOMPATIBLE.
 * - versions 9-11.x UNSUPPORTED.
 */
public class DatabricksRuntimeVersionValidator extends SingleDigitVersionValidator {

  // Versions 9-11 not certified : assumed to be compatible.
  private static final SingleDigitVersion UNKNOWN_OLDEST_INCOMPATIBLE_VERSION =
      new SingleDigitVersion(9);
  private static final SingleDigitVersion OLDEST_SUPPORTED_VERSION =
      new SingleDigitVersion(12);


  private DatabricksRuntimeVersionValidator(int majorVersion) {
    super(
        "Databricks Runtime",
        new SingleDigitVersion(majorVersion),
        OLDEST_SUPPORTED_VERSION,
        UNKNOWN_OLDEST_INCOMPATIBLE_VERSION);
  }

  /**
   * Builds a {@link DatabricksRuntimeVersionValidator} from a semantic version string.
   *
   * @param verStr Version to parse.
   *
   * @return Built object.
   */
  public static DatabricksRuntimeVersionValidator fromVersionString(final String verStr) {
    // Only the leading major number is kept. For example, "13.3.x-scala2.12" splits into 13, 3, x,
    // scala2, 12 and yields 13. A non-numeric or empty first part throws NumberFormatException.
    final String[] splitVer = verStr.split("[.-]");
    return new DatabricksRuntimeVersionValidator(Integer.parseInt(splitVer[0]));
  }
}
