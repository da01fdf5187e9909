package com.ixdaro.database.clickhouse.internal;

import com.ixdaro.database.internal.config.TwoDigitVersionValidator;
import com.ixdaro.database.internal.config.TwoDigitsVersion;
import com.ixdaro.tech.core.internal.version.SemanticVersion;

/**
 * Utility to validate the current version of ClickHouse against the oldest and most recent versions
 * supported.
 */
public class ClickHouseVersionValidator extends TwoDigitVersionValidator {

  /**
   * The most recent version of ClickHouse that is known NOT to be compatible with any currently
   * supported version of ClickHouse.
   */
  private static final TwoDigitsVersion MOST_RECENT_KNOWN_INCOMPATIBLE_VERSION =
      TwoDigitsVersion.of(22, 3);

  /** The oldest version of ClickHouse that is supported. */
  private static final TwoDigitsVersion OLDEST_SUPPORTED_VERSION = TwoDigitsVersion.of(24, 5);

  /**
   * Only major and minor reach the check, so a server reporting 24.5.3 is judged as 24.5 against
   * the bounds 24.5 (oldest supported) and 22.3 (most recent known incompatible).
   */
  public ClickHouseVersionValidator(SemanticVersion version) {
    super(
        "ClickHouse",
        TwoDigitsVersion.of(version.getMajorVersion(), version.getMinorVersion()),
        OLDEST_SUPPORTED_VERSION,
        MOST_RECENT_KNOWN_INCOMPATIBLE_VERSION);
  }
}
