package com.ixdaro.tech.partitioning.internal.description;

import com.ixdaro.tech.dictionaries.api.IDictionary;
import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;
import com.ixdaro.tech.partitioning.api.function.IPartitioningFunctionDescription;
import com.ixdaro.tech.partitioning.api.function.IntIntFunction;
import com.ixdaro.tech.partitioning.api.node.PartitioningNodeDescription;
import com.ixdaro.tech.partitioning.internal.IPartitioningFormat;
import com.ixdaro.tech.partitioning.internal.impl.APartitioningNode;
import com.ixdaro.tech.partitioning.internal.impl.PartitioningNode;
import com.ixdaro.tech.partitioning.internal.impl.PartitioningUtil;
import com.ixdaro.tech.partitioning.internal.impl.SinglePartitionPartitioningNode;
import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * Creates the nodes of a hierarchical partitioning from their descriptions.
 */
final class PartitioningNodeCreator {

	private PartitioningNodeCreator() {
	}

	/**
	 * @param description the description of the node, {@code null} for a single partition
	 * @param format gives the field indexes
	 * @param dictionaryManager gives the dictionary of a field, to find the special values
	 * @return the node
	 */
	@SuppressWarnings("unchecked")
	static APartitioningNode createPartitioningNode(
			final PartitioningNodeDescription description,
			final IPartitioningFormat format,
			final Function<String, ? extends IWritableDictionary<?>> dictionaryManager) {
		if (description == null) {
			return SinglePartitionPartitioningNode.INSTANCE;
		}
		final int[] fields = description.getFields().stream().mapToInt(format::getRecordFieldIndex).toArray();
		final IntIntFunction[] functions = description.getFunctions().stream()
				.map(IPartitioningFunctionDescription::toFunction)
				.toArray(IntIntFunction[]::new);
		// The node field stays first; the others are sorted.
		PartitioningUtil.sortFieldsAndFunctions(fields, functions, 1, fields.length);
		final TIntObjectMap<APartitioningNode> children = new TIntObjectHashMap<>();
		IWritableDictionary<Object> dictionary = null;
		if (!description.getSpecialRules().isEmpty()) {
			dictionary = (IWritableDictionary<Object>) dictionaryManager.apply(description.getNodeField());
			for (final Map.Entry<Object, PartitioningNodeDescription> rule : description.getSpecialRules().entrySet()) {
				children.put(
						dictionary.map(rule.getKey()),
						createPartitioningNode(rule.getValue(), format, dictionaryManager));
			}
		}
		return new PartitioningNode(fields, functions, children, (IDictionary<Object>) dictionary);
	}
}
