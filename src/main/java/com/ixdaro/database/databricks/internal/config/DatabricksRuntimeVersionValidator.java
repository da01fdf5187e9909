/*
 * Checks a Databricks Runtime version string against support limits using only its major number.
 * fromVersionString parses that number. The superclass receives it together with the oldest
 * supported version and the oldest-incompatible bound for unknown versions.
 * supportsVectorFunctions compares the same major number with its own threshold.
 */
package com.ixdaro.database.databricks.internal.config;

import com.ixdaro.database.internal.config.SingleDigitVersion;
import com.ixdaro.database.internal.config.SingleDigitVersionValidator;

public class DatabricksRuntimeVersionValidator extends SingleDigitVersionValidator {

  private static final SingleDigitVersion UNKNOWN_OLDEST_INCOMPATIBLE_VERSION = new SingleDigitVersion(9);
  private static final SingleDigitVersion OLDEST_SUPPORTED_VERSION =
      new SingleDigitVersion(18);
	private static final SingleDigitVersion OLDEST_VERSION_WITH_VECTOR_FUNCTIONS = new SingleDigitVersion(18);

  private DatabricksRuntimeVersionValidator(final int majorVersion) {
		super("Databricks Runtime",
				new SingleDigitVersion(majorVersion),
				OLDEST_SUPPORTED_VERSION,
				UNKNOWN_OLDEST_INCOMPATIBLE_VERSION);
  }

  public static DatabricksRuntimeVersionValidator fromVersionString(
      final String verStr) {
    // Splits on '.' or '-' and keeps the first part: "15.4" gives 15, and "18-x" gives 18. A
    // non-numeric first part throws NumberFormatException.
    String[] splitVer = verStr.split("[.-]");
    return new DatabricksRuntimeVersionValidator(Integer.parseInt(splitVer[0]));
	}

	public boolean supportsVectorFunctions() {
		// With the threshold at 18, a major number of 18 or above passes this comparison and 15
		// does not.
		return isMoreRecentThanOrEqual(getCurrentVersion(), OLDEST_VERSION_WITH_VECTOR_FUNCTIONS);
	}
}
