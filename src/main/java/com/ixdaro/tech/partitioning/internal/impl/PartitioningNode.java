package com.ixdaro.tech.partitioning.internal.impl;

import com.ixdaro.tech.core.api.exceptions.ConfigurationException;
import com.ixdaro.tech.core.internal.util.ArrayUtil;
import com.ixdaro.tech.dictionaries.api.IDictionary;
import com.ixdaro.tech.partitioning.api.function.IntIntFunction;
import com.ixdaro.tech.partitioning.internal.IPartitioning;

import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;
import gnu.trove.map.TIntIntMap;
import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A partitioning node concretely represents a "group by" operation over a set of fields.
 *
 * <p>
 * For example, consider the records {["US", "NY", 10], ["US", "NY", 20], ["US", "DC", 20], ["FR", "LL", 10]} with the chunk  fields
 * ["country", "state", "population"]. If this chunk is partitioned using the field "country", we obtain two partitions :
 *
 * <p>
 * - "US" : {["NY", 10], ["NY", 20], ["DC", 20]} - "FR" : {["LL", 10]}
 *
 * <p>
 * In this example, this partitioning node thus represents the distribution of the population per country.
 *
 */
public class PartitioningNode extends APartitioningNode {

	/**
	 * Partitioning that represents a partition per value of the field associated to the provided
	 * {@code fields} on a given partition.
	 *
	 * @param field to partition on
	 * @param partitioningFunction Function mapping the current dictionary values with partition indices.
	 * @param children Children partitioning nodes. For each supported value of the partitioning field, this map will
	 *                 contain a new node representing the set of the rest of the partitioning layers.
	 *                 For example, in the partitioning that represents the distribution of the population
	 *                 per country per state, the map {@code children} of the outer
	 *                 partitioning node will map every supported country to a child node representing the partitioning
	 *                 that represents the distribution of the population per state in the given country. The map
	 *                 {@code children} of the child partitioning node representing the population
	 *                 distribution per state in the US will be empty as there is
	 *                 no more partitioning layers to add.
	 * @param dict dictionary represent the field used to partitioning described by this node
	 */
	public PartitioningNode(final int field,
			final IntIntFunction partitioningFunction,
			final TIntObjectMap<APartitioningNode> children,
			final IDictionary<Object> dict) {
		this(new int[] { field }, new IntIntFunction[] { partitioningFunction }, children, dict);
	}

	/**
	 * Partitioning that represents a partition for every different combination of values of the fields associated to
	 * the provided {@code fields} on a given partition.
	 *
	 * @param fields to partition on
	 * @param partitioningFunctions Functions mapping for every field of {@code fields} the current dictionary values with partition indices.
	 * @param children Children partitioning nodes. For each supported combination of the partitioning field, this map
	 *                 will contain a new node representing the set of the rest of the partitioning layers.
	 * @param dict dictionnary represent fields used to partitioning described by this node
	 */
	public PartitioningNode(final int[] fields,
			final IntIntFunction[] partitioningFunctions,
			final TIntObjectMap<APartitioningNode> children,
			final IDictionary<Object> dict) {
		super(fields, partitioningFunctions, children, dict);
		// Checked after super(), which runs first, so the parent already receives the arrays
		// before they are rejected.
		if (fields.length == 0 || partitioningFunctions.length == 0) {
			throw new ConfigurationException("The input fields or partitioning functions array has no element.",
					"Please verify your partitioning description.");
		}
		// The first field stays in place and the remaining ones must be ascending; functions[i]
		// belongs to fields[i].
		if(!ArrayUtil.isSorted(fields, 1, fields.length)) {
			throw new IllegalArgumentException("Provided fields are required to be sorted");
		}
	}

	@Override
	public <T> T accept(final PartitioningNodeWalkers.APartitioningNodeWalker<T> visitor) {
		return visitor.walk(this);
	}


	@Override
	protected APartitioningNode createReducedPartitioning(int[] selectedFields) {
		// If the leading field is not selected, this whole node and its children collapse to a
		// single partition.
		if (!ArrayUtil.contains(selectedFields, this.fields[0])) {
			return SinglePartitionPartitioningNode.INSTANCE;
		}

		// Reduce ourselves (this)
		// selected field 0 is in this partition
		final TIntList selectedNodeFields = new TIntArrayList();
		final List<IntIntFunction> selectedNodeFunctions = new ArrayList<>();

		// Keeps selected fields in their current order, so the sorted tail required by the
		// constructor still holds, with each function kept next to its field.
		for (int i = 0; i < this.fields.length; ++i) {
			if (ArrayUtil.contains(selectedFields, this.fields[i])) {
				selectedNodeFields.add(this.fields[i]);
				selectedNodeFunctions.add(this.functions[i]);
			}
		}

		final TIntObjectMap<APartitioningNode> childNodes = new TIntObjectHashMap<>(this.children.size());
		// Every child is reduced with the same selection.
		this.children.forEachEntry((key, child) -> {
			childNodes.put(key, child.createReducedPartitioning(selectedFields));
			return true;
		});

		return createReducedNode(selectedNodeFields, selectedNodeFunctions, childNodes);
	}

	/**
	 * Users can override this method to create a reduced type of {@link PartitioningNode}.
	 *
	 * @param selectedNodeFields fields to partition on
	 * @param selectedNodeFunctions Functions mapping for every field of {@code selectedNodeFields} the current dictionary values with partition indices.
	 * @param childNodes children of this node (result of reducing each child). The type of they children is the
	 *        same as the type of this node.
	 * @return a new node that is similar to {@code this} node as far as the type is concerned.
	 */
	protected PartitioningNode createReducedNode(TIntList selectedNodeFields,
			List<IntIntFunction> selectedNodeFunctions,
			TIntObjectMap<APartitioningNode> childNodes) {
		return new PartitioningNode(
			selectedNodeFields.toArray(), selectedNodeFunctions.toArray(new IntIntFunction[0]), childNodes, this.dict);
	}

	@Override
	public APartitioningNode translate(final TIntIntMap fieldMapping) {
		// Copy of the children, so this node keeps its own untranslated children.
		final TIntObjectMap<APartitioningNode> translatedChildren = new TIntObjectHashMap<>(children);
		translatedChildren.transformValues(node -> node.translate(fieldMapping));
		final int[] translatedFields = IPartitioning.translateFields(this.fields, fieldMapping);
		final IntIntFunction[] alignedFunctions;
		// If the tail is still ascending, the function array is shared as is.
		if (ArrayUtil.isSorted(translatedFields, 1, translatedFields.length)) {
			alignedFunctions = this.functions;
		} else {
			// Copied so reordering does not change this node's functions. For example fields [5,
			// 2, 7] with 5->0, 2->9, 7->3 become [0, 9, 3], sorted from index 1 to [0, 3, 9], with
			// the last two functions swapped.
			alignedFunctions = Arrays.copyOf(this.functions, this.functions.length);
			PartitioningUtil.sortFieldsAndFunctions(
				translatedFields, alignedFunctions,
				1,
				translatedFields.length);
		}
		return new PartitioningNode(translatedFields, alignedFunctions, translatedChildren, this.dict);
	}

}
