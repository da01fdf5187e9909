package com.ixdaro.tech.core.private_.properties;

import com.ixdaro.tech.core.api.properties.IxdaRoProperty;
import com.ixdaro.tech.core.api.properties.IIxdaRoProperty;

/**
 * Sub-interface of {@link IIxdaRoProperty} that represents properties that are in the process of being deprecated or
 * moved to the official properties. These properties are internal, and it is not advised to change them.
 * <p>
 * This interface exists in order to facilitate the transition to the official enum properties.
 * Once a property implementing this class gets written to, a warning message will be logged to
 * signal to the caller that they should switch to the enum property instead.
 */
public interface ILegacyIxdaRoProperty extends IIxdaRoProperty {
	/** @return The regular property key */
	@Override
	String getKey();

	/** @return The warning message to display if this property is written to */
	String warningMessage();

	/** @return An enum-based property representing this legacy property */
	IxdaRoProperty asProperty();
}
