/*
 * Merges DynamicLeafNode children of an AND node that test the same field with one chosen
 * operation, EQUAL or IN, and are bound to the same parameter name. The constructor fixes that
 * operation. visitAndGetNewNode selects AND nodes, groups their dynamic leaves by field, and hands
 * the groups to mergeRedundantChildrenWithAndRoot, which asks mergeChildren for one leaf per
 * field.
 */
package com.ixdaro.database.internal.condition.visitor;

import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.internal.condition.tree.ALeafNode;
import com.ixdaro.database.internal.condition.tree.BooleanOperator;
import com.ixdaro.database.internal.condition.tree.ConditionNode;
import com.ixdaro.database.internal.condition.tree.ConditionTree;
import com.ixdaro.database.internal.condition.tree.DynamicLeafNode;
import com.ixdaro.database.internal.condition.tree.LeafOperation;
import com.ixdaro.database.internal.condition.tree.LogicalNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Applies {@link AAndLeafNodeNormalizer} on {@link DynamicLeafNode} with {@link FieldPath}.
 */
@SuppressWarnings("BooleanParameter")
public class AndDynamicLeafNodeNormalizer extends AAndLeafNodeNormalizer<DynamicLeafNode> {

	/**
	 * The {@link LeafOperation} of the {@link DynamicLeafNode} on which the normalization is performed.
	 */
	private final LeafOperation normalizedOperation;

	/**
	 * The constructor of the class.
	 *
	 * @param normalizedOperation the operation normalized, can be EQUAL or IN
	 */
	public AndDynamicLeafNodeNormalizer(LeafOperation normalizedOperation) {
		super();
		// Only EQUAL and IN are accepted, because the merge below just keeps one of several
		// identical-parameter conditions.
		if (!OPERATOR_TO_NORMALIZE.contains(normalizedOperation)) {
			throw new IllegalArgumentException(
					"The input normalizedOperation " + normalizedOperation + " is not EQUAL or IN"
			);
		}
		this.normalizedOperation = normalizedOperation;
	}

	@Override
	protected ConditionNode visitAndGetNewNode(ConditionNode node, ConditionTree context) {
		if (!(node instanceof LogicalNode)) {
			return null;
		}
		LogicalNode logicalNode = (LogicalNode) node;
		if (!logicalNode.getOperator().equals(BooleanOperator.AND)) {
			return null;
		}
		List<DynamicLeafNode> dynamicLeafChildren = getLeafChildrenOfType(logicalNode, DynamicLeafNode.class);
		if (dynamicLeafChildren.size() <= 1) {
			return null;
		}

		// Only leaves using the configured operation are grouped, so nodes with EQUAL and IN on
		// the same field are never merged together.
		Map<FieldPath, List<DynamicLeafNode>> redundantChildrenByField = redundantFieldsForLeafNode(
				dynamicLeafChildren,
				Set.of(normalizedOperation));
		if (redundantChildrenByField.isEmpty()) {
			return null;
		}
		return normalizeLeafChildrenOfSameField(redundantChildrenByField, logicalNode);
	}

	@Override
	ALeafNode mergeChildren(Map.Entry<FieldPath, List<DynamicLeafNode>> childrenWithSameField) {
		List<String> distinctParameters = childrenWithSameField.getValue()
				.stream()
				.map(DynamicLeafNode::getParameterName)
				.distinct()
				.collect(Collectors.toList());
		// Example: EQ(fa, p) and EQ(fa, p) merge into a single EQ(fa, p), while EQ(fa, p) and
		// EQ(fa, q) return null and both stay in the AND.
		if (distinctParameters.size() != 1) {
			// Nodes bound to different parameters cannot be merged
			return null;
		}
		return new DynamicLeafNode(
				normalizedOperation,
				childrenWithSameField.getKey(),
				distinctParameters.get(0),
				null);
	}

	@Override
	ConditionNode mergeRedundantChildrenWithAndRoot(
			Map<FieldPath, List<DynamicLeafNode>> redundantChildrenByField,
			LogicalNode logicalNode) {
		List<ConditionNode> oldNodeChildren = new ArrayList<>(logicalNode.getChildren());
		List<ConditionNode> newNodeChildren = new ArrayList<>();

		for (Map.Entry<FieldPath, List<DynamicLeafNode>> entry : redundantChildrenByField.entrySet()) {

			ALeafNode mergedRedundantChildren = mergeChildren(entry);
			if (mergedRedundantChildren != null) {
				// Children are removed only after a successful merge, so a group with mixed
				// parameters is kept as it was.
				oldNodeChildren.removeAll(entry.getValue());
				newNodeChildren.add(mergedRedundantChildren);
			}
		}
		// If no group merged, null tells the visitor that there is no replacement, so the tree is
		// not marked as edited.
		if (newNodeChildren.isEmpty()) {
			return null;
		}
		newNodeChildren.addAll(oldNodeChildren);
		return new LogicalNode(logicalNode.getParent(), BooleanOperator.AND, newNodeChildren);
	}

}
