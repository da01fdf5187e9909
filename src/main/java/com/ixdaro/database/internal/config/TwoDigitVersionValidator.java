package com.ixdaro.database.internal.config;

import java.util.logging.Logger;

/**
 * Checks the version of an external database: versions up to a known incompatible one are
 * refused; versions older than the oldest supported one are accepted with a warning.
 */
public class TwoDigitVersionValidator {

	private static final Logger LOGGER = Logger.getLogger(TwoDigitVersionValidator.class.getName());

	/** The name of the database. */
	private final String name;

	/** The version of the database. */
	private final TwoDigitsVersion currentVersion;

	/** The oldest supported version. */
	private final TwoDigitsVersion oldestSupportedVersion;

	/** The most recent version known to be incompatible. */
	private final TwoDigitsVersion incompatibleVersion;

	/**
	 * @param name the name of the database
	 * @param currentVersion the version of the database
	 * @param oldestSupportedVersion the oldest supported version
	 * @param incompatibleVersion the most recent version known to be incompatible
	 */
	public TwoDigitVersionValidator(
			final String name,
			final TwoDigitsVersion currentVersion,
			final TwoDigitsVersion oldestSupportedVersion,
			final TwoDigitsVersion incompatibleVersion) {
		this.name = name;
		this.currentVersion = currentVersion;
		this.oldestSupportedVersion = oldestSupportedVersion;
		this.incompatibleVersion = incompatibleVersion;
	}

	/**
	 * Refuses an incompatible version, warns about an unsupported one.
	 *
	 * @throws UnsupportedOperationException when the version is known to be incompatible
	 */
	public void checkCompatibilityAndSupport() {
		if (this.currentVersion.compareTo(this.incompatibleVersion) <= 0) {
			throw new UnsupportedOperationException(this.name + " version " + this.currentVersion
					+ " is not compatible; the oldest supported version is " + this.oldestSupportedVersion + ".");
		}
		if (this.currentVersion.compareTo(this.oldestSupportedVersion) < 0) {
			LOGGER.warning(this.name + " version " + this.currentVersion + " is not supported; the oldest supported version is "
					+ this.oldestSupportedVersion + ".");
		}
	}
}
