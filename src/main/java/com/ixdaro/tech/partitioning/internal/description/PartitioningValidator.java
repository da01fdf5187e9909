/*
 * Rejects a partitioning description that names a field missing from the format or repeats one.
 * validate first checks the declared partitioning fields. Then, by the description's concrete
 * type, it checks the multi-field modulo function's fields or walks every hierarchy node. Each
 * failure raises ConfigurationException with a hint.
 */
package com.ixdaro.tech.partitioning.internal.description;

import com.ixdaro.tech.core.api.exceptions.ConfigurationException;
import com.ixdaro.tech.partitioning.api.HierarchicalPartitioningDescription;
import com.ixdaro.tech.partitioning.api.IPartitioningDescription;
import com.ixdaro.tech.partitioning.api.MultipleFieldsModuloPartitioningDescription;
import com.ixdaro.tech.partitioning.api.node.PartitioningNodeDescription;
import com.ixdaro.tech.partitioning.internal.IPartitioningFormat;
import java.util.HashSet;
import java.util.Set;

/**
 * Checks a partitioning description against the fields it will partition.
 */
public final class PartitioningValidator {

	private PartitioningValidator() {
	}

	/**
	 * @param description the description
	 * @param format the fields available
	 * @throws ConfigurationException if a field is unknown or used twice
	 */
	public static void validate(final IPartitioningDescription description, final IPartitioningFormat format) {
		// Repeats are caught only among the declared partitioning fields. Fields of the
		// multi-field function or of the nodes are only checked for existence.
		final Set<String> seen = new HashSet<>();
		for (final String field : description.getPartitioningFields()) {
			// The existence check runs first, so an unknown field used twice is reported as
			// unknown.
			checkField(field, format);
			if (!seen.add(field)) {
				throw new ConfigurationException(
						"The field '" + field + "' is used twice in the partitioning of " + format.getName() + ".",
						"Use each field once in a partitioning.");
			}
		}
		if (description instanceof MultipleFieldsModuloPartitioningDescription multi) {
			multi.getMultiFieldsModuloFunction().getFields().forEach(f -> checkField(f, format));
		}
		if (description instanceof HierarchicalPartitioningDescription hierarchical) {
			checkNode(hierarchical.getRootNode(), format);
		}
	}

	private static void checkNode(final PartitioningNodeDescription node, final IPartitioningFormat format) {
		node.getFields().forEach(f -> checkField(f, format));
		// Recursion follows the special-rule sub nodes and ends at nodes without special rules.
		node.getSpecialRules().values().forEach(child -> checkNode(child, format));
	}

	private static void checkField(final String field, final IPartitioningFormat format) {
		// A negative index means the format does not know the field.
		if (format.getRecordFieldIndex(field) < 0) {
			throw new ConfigurationException(
					"The partitioning field '" + field + "' does not exist in " + format.getName() + ".",
					"Partition on fields of " + format.getName() + ": " + format.getAvailableFieldNames());
		}
	}
}
