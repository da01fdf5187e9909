package com.ixdaro.tech.partitioning.api.node;

import com.ixdaro.tech.partitioning.api.function.IPartitioningFunctionDescription;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * A node of a hierarchical partitioning. Its first field is the node field. A record whose node
 * field holds one of the special values goes on with the sub node of that value; any other record
 * is partitioned by the default rule: every field of the node by its function.
 */
@EqualsAndHashCode
@Getter
public final class PartitioningNodeDescription {

	/** The fields of the default rule, the node field first. */
	private final List<String> fields;
	/** The function of each field. */
	private final List<IPartitioningFunctionDescription> functions;
	/** The sub node of each special value of the node field. */
	private final Map<Object, PartitioningNodeDescription> specialRules;

	/**
	 * @param fields the fields of the default rule, the node field first
	 * @param functions the function of each field
	 * @param specialRules the sub node of each special value of the node field
	 */
	public PartitioningNodeDescription(
			final List<String> fields,
			final List<IPartitioningFunctionDescription> functions,
			final Map<Object, PartitioningNodeDescription> specialRules) {
		if (fields.isEmpty() || fields.size() != functions.size()) {
			throw new IllegalArgumentException("A node needs one function per field, at least one: " + fields + " " + functions);
		}
		this.fields = List.copyOf(fields);
		this.functions = List.copyOf(functions);
		this.specialRules = new LinkedHashMap<>(specialRules);
	}

	/**
	 * @return the node field
	 */
	public String getNodeField() {
		return this.fields.get(0);
	}

	/**
	 * @return a readable form, e.g. {@code value(desk) [A: modulo4(id)]}
	 */
	public String toHumanString() {
		final String rule = IntStream.range(0, this.fields.size())
				.mapToObj(i -> this.functions.get(i).toHumanString(this.fields.get(i)))
				.collect(Collectors.joining(" | "));
		if (this.specialRules.isEmpty()) {
			return rule;
		}
		return rule + " [" + this.specialRules.entrySet().stream()
				.map(e -> e.getKey() + ": " + e.getValue().toHumanString())
				.collect(Collectors.joining("; ")) + "]";
	}

	@Override
	public String toString() {
		return toHumanString();
	}
}
