/*
 * Turns the readable partitioning form into a description by splitting it on the separator,
 * matching each part against one pattern, and adding that part to a single builder, which builds
 * the result once every part has been read. Parts are added in their written order. A null or
 * blank input gives the constant description and never reaches the builder. Any part that cannot
 * be read fails the whole parse with the same message prefix built by invalid.
 */
package com.ixdaro.tech.partitioning.internal.util;

import com.ixdaro.tech.core.api.exceptions.ConfigurationException;
import com.ixdaro.tech.partitioning.api.AdaptivePartitioningDescription;
import com.ixdaro.tech.partitioning.api.ConstantPartitioningDescription;
import com.ixdaro.tech.partitioning.api.IPartitioningDescription;
import com.ixdaro.tech.partitioning.api.builder.PartitioningDescriptionBuilder;
import com.ixdaro.tech.partitioning.api.function.impl.ConstantFunctionDescription;
import com.ixdaro.tech.partitioning.api.function.impl.IdentityFunctionDescription;
import com.ixdaro.tech.partitioning.api.function.impl.ModuloFunctionDescription;
import com.ixdaro.tech.partitioning.internal.impl.PartitioningUtil;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses the readable form of a partitioning: parts separated by {@code |}, each a function
 * applied to fields, e.g. {@code modulo4(id) | value(date)}. Functions: {@code modulo<n>} (or its
 * legacy name {@code hash<n>}), {@code value}, {@code constant}; a modulo of several fields
 * partitions them together; {@code Adaptive(a, b)} is an adaptive partitioning. An empty string
 * is the constant partitioning.
 */
public final class PartitioningParser {

	/**
	 * A part is letters, optional digits and one parenthesised field list with no nested
	 * parentheses, with spaces allowed around it. For example, "modulo4(id, date)" gives name
	 * "modulo", number "4" and fields "id, date".
	 */
	private static final Pattern PART = Pattern.compile("\\s*([A-Za-z]+)(\\d*)\\s*\\(([^()]*)\\)\\s*");

	private PartitioningParser() {
	}

	/**
	 * @param partitioning the readable form
	 * @return the description
	 * @throws ConfigurationException if the form cannot be read
	 */
	public static IPartitioningDescription parsePartitioning(final String partitioning) {
		if (partitioning == null || partitioning.isBlank()) {
			return ConstantPartitioningDescription.INSTANCE;
		}
		final PartitioningDescriptionBuilder builder = new PartitioningDescriptionBuilder();
		// The backslash makes the separator a literal in the split pattern. Split drops trailing
		// empty strings, so a trailing separator adds no part, while a leading or doubled
		// separator gives a blank part.
		for (final String part : partitioning.split("\\" + IPartitioningDescription.SUB_PARTITIONING_SEPARATOR)) {
			if (part.isBlank()) {
				throw invalid(partitioning, "empty part");
			}
			final Matcher m = PART.matcher(part);
			if (!m.matches()) {
				throw invalid(partitioning, "'" + part.trim() + "' is not of the form function(field)");
			}
			final String name = m.group(1);
			final String number = m.group(2);
			// Empty entries are dropped, so "value(a,,)" reads as the single field a.
			final List<String> fields = Arrays.stream(m.group(3).split(","))
					.map(String::trim)
					.filter(f -> !f.isEmpty())
					.toList();
			if (fields.isEmpty()) {
				throw invalid(partitioning, "no field in '" + part.trim() + "'");
			}
			// Only the adaptive name is compared without regard to case; the other function names
			// must match exactly.
			if (name.equalsIgnoreCase(AdaptivePartitioningDescription.ADAPTIVE_HUMAN_STRING)) {
				builder.add(new AdaptivePartitioningDescription(fields));
			} else if (name.equals(PartitioningUtil.ModuloFunction.FUNCTION_NAME)
					|| name.equals(PartitioningUtil.ModuloFunction.LEGACY_FUNCTION_NAME)) {
				if (number.isEmpty()) {
					throw invalid(partitioning, "no number of partitions in '" + part.trim() + "'");
				}
				final int modulo = Integer.parseInt(number);
				if (fields.size() == 1) {
					builder.addSubPartitioning(fields.get(0), new ModuloFunctionDescription(modulo));
				} else {
					// Several fields under one modulo are partitioned together rather than each
					// getting its own modulo.
					builder.setMultipleFieldsModulo(fields, modulo);
				}
			} else if (number.isEmpty() && fields.size() == 1
					&& name.equals(PartitioningUtil.IdentityFunction.FUNCTION_NAME)) {
				builder.addSubPartitioning(fields.get(0), IdentityFunctionDescription.INSTANCE);
			} else if (number.isEmpty() && fields.size() == 1
					&& name.equals(PartitioningUtil.ConstantFunction.FUNCTION_NAME)) {
				builder.addSubPartitioning(fields.get(0), ConstantFunctionDescription.INSTANCE);
			} else {
				throw invalid(partitioning, "unknown function '" + name + number + "'");
			}
		}
		return builder.build();
	}

	private static ConfigurationException invalid(final String partitioning, final String reason) {
		return new ConfigurationException(
				"Invalid partitioning '" + partitioning + "': " + reason + ".",
				"Write the partitioning as parts separated by '|', each like modulo4(field), value(field) or constant(field).");
	}
}
