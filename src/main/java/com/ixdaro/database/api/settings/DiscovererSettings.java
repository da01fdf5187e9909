package com.ixdaro.database.api.settings;

import lombok.Builder;
import lombok.Value;
import lombok.experimental.Accessors;

/**
 * Settings of the discovery of the tables of an external database.
 */
@Value
@Accessors(fluent = true)
@Builder(toBuilder = true)
public class DiscovererSettings {

	/** Whether columns named alike (prefix, delimiter, index) are discovered as one vector field. */
	@Builder.Default
	boolean useAutoVectorizer = false;

	/** The delimiter between the prefix and the index in the names of vectorized columns. */
	@Builder.Default
	String autoVectorizerDelimiter = "";

	/** The fewest columns sharing a prefix for them to become a vector field. */
	@Builder.Default
	int minThresholdForAutoVectorizer = 50;

	/** @return the default settings */
	public static DiscovererSettings defaults() {
		return builder().build();
	}
}
