package com.ixdaro.database.internal.config;

import java.util.logging.Logger;

import lombok.Getter;

/**
 * Checks the version of an external database: versions up to a known incompatible one are
 * refused; versions older than the oldest supported one are accepted with a warning.
 */
public class SingleDigitVersionValidator {

	private static final Logger LOGGER = Logger.getLogger(SingleDigitVersionValidator.class.getName());

	/** The name of the database. */
	private final String name;

	/** The version of the database. */
	@Getter
	private final SingleDigitVersion currentVersion;

	/** The oldest supported version. */
	private final SingleDigitVersion oldestSupportedVersion;

	/** The most recent version known to be incompatible. */
	private final SingleDigitVersion incompatibleVersion;

	/**
	 * @param name the name of the database
	 * @param currentVersion the version of the database
	 * @param oldestSupportedVersion the oldest supported version
	 * @param incompatibleVersion the most recent version known to be incompatible
	 */
	public SingleDigitVersionValidator(
			final String name,
			final SingleDigitVersion currentVersion,
			final SingleDigitVersion oldestSupportedVersion,
			final SingleDigitVersion incompatibleVersion) {
		this.name = name;
		this.currentVersion = currentVersion;
		this.oldestSupportedVersion = oldestSupportedVersion;
		this.incompatibleVersion = incompatibleVersion;
	}

	/**
	 * @param version a version
	 * @param reference another version
	 * @return whether the first is the same as or more recent than the second
	 */
	protected static boolean isMoreRecentThanOrEqual(final SingleDigitVersion version, final SingleDigitVersion reference) {
		return version.compareTo(reference) >= 0;
	}

	/**
	 * Refuses an incompatible version, warns about an unsupported one.
	 *
	 * @throws UnsupportedOperationException when the version is known to be incompatible
	 */
	public void checkCompatibilityAndSupport() {
		if (isMoreRecentThanOrEqual(this.incompatibleVersion, this.currentVersion)) {
			throw new UnsupportedOperationException(this.name + " version " + this.currentVersion
					+ " is not compatible; the oldest supported version is " + this.oldestSupportedVersion + ".");
		}
		if (!isMoreRecentThanOrEqual(this.currentVersion, this.oldestSupportedVersion)) {
			LOGGER.warning(this.name + " version " + this.currentVersion + " is not supported; the oldest supported version is "
					+ this.oldestSupportedVersion + ".");
		}
	}
}
