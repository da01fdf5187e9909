package com.ixdaro.tech.partitioning.api;

import com.ixdaro.tech.partitioning.api.function.IPartitioningFunctionDescription;
import com.ixdaro.tech.partitioning.internal.impl.PartitioningUtil;
import java.util.List;
import lombok.EqualsAndHashCode;

/**
 * Partitioning on one field, or the cartesian product of the partitionings of several fields:
 * field {@code i} is partitioned by function {@code i}.
 */
@EqualsAndHashCode
public non-sealed class PartitioningDescription implements IPartitioningDescription {

	/** The partitioning fields. */
	protected final List<String> partitioningFields;
	/** The function of each field. */
	protected final List<IPartitioningFunctionDescription> partitioningFunctions;

	/**
	 * @param partitioningFields the partitioning fields
	 * @param partitioningFunctions the function of each field, in the same order
	 */
	public PartitioningDescription(
			final List<String> partitioningFields,
			final List<IPartitioningFunctionDescription> partitioningFunctions) {
		this.partitioningFields = List.copyOf(partitioningFields);
		this.partitioningFunctions = List.copyOf(partitioningFunctions);
	}

	@Override
	public List<String> getPartitioningFields() {
		return this.partitioningFields;
	}

	@Override
	public List<IPartitioningFunctionDescription> getPartitioningFunctions() {
		return this.partitioningFunctions;
	}

	@Override
	public boolean isUsedForPartitioning(final String fieldName) {
		return isUsedForPartitioning(fieldName, this.partitioningFields, this.partitioningFunctions);
	}

	/**
	 * @param fieldName a field
	 * @param fields the partitioning fields
	 * @param functions the function of each field
	 * @return whether the field is one of the fields with a function that is not constant
	 */
	protected static boolean isUsedForPartitioning(
			final String fieldName,
			final List<String> fields,
			final List<IPartitioningFunctionDescription> functions) {
		for (int i = 0; i < fields.size(); i++) {
			if (fields.get(i).equals(fieldName)
					&& (i >= functions.size() || !PartitioningUtil.isConstantFunctionPartitioning(functions.get(i)))) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + toHumanString() + "]";
	}
}
