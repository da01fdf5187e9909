package com.ixdaro.tech.partitioning.api.function.impl;

import com.ixdaro.tech.core.api.exceptions.ConfigurationException;
import com.ixdaro.tech.partitioning.api.function.IPartitioningFunctionDescription;
import com.ixdaro.tech.partitioning.api.function.IntIntFunction;
import com.ixdaro.tech.partitioning.internal.impl.PartitioningUtil;
import java.util.Collection;
import lombok.EqualsAndHashCode;

/**
 * Partitioning on the value of a field modulo a number of partitions.
 */
@EqualsAndHashCode
public final class ModuloFunctionDescription implements IPartitioningFunctionDescription {

	/** Number of partitions. */
	private final int modulo;

	/**
	 * @param modulo number of partitions, at least 1
	 */
	public ModuloFunctionDescription(final int modulo) {
		validate(modulo);
		this.modulo = modulo;
	}

	/**
	 * @param modulo a number of partitions
	 * @throws ConfigurationException if it is below 1
	 */
	public static void validate(final int modulo) {
		if (modulo < 1) {
			throw new ConfigurationException(
					"Invalid modulo partitioning: " + modulo,
					"The number of partitions of a modulo partitioning must be at least 1.");
		}
	}

	@Override
	public IntIntFunction toFunction() {
		return PartitioningUtil.createModuloFunction(this.modulo);
	}

	@Override
	public String toHumanString(final Collection<String> fields) {
		return "modulo" + this.modulo + "(" + String.join(", ", fields) + ")";
	}

	@Override
	public String toString() {
		return "modulo" + this.modulo;
	}
}
