/*
 * Rewrites AND nodes whose ConstantLeafNode children test the same field with EQUAL or IN,
 * intersecting their values into one leaf or turning the whole AND into FALSE. During the tree
 * walk, visitAndGetNewNode filters and groups the children, mergeRedundantChildrenWithAndRoot
 * builds the new AND, and mergeChildren uses getOperandsIntersection, addOperands and
 * intersectOperands to compute each field's merged leaf.
 */
package com.ixdaro.database.internal.condition.visitor;

import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.internal.condition.tree.ALeafNode;
import com.ixdaro.database.internal.condition.tree.BooleanOperator;
import com.ixdaro.database.internal.condition.tree.ConditionNode;
import com.ixdaro.database.internal.condition.tree.ConditionTree;
import com.ixdaro.database.internal.condition.tree.ConstantLeafNode;
import com.ixdaro.database.internal.condition.tree.FalseLeafNode;
import com.ixdaro.database.internal.condition.tree.LeafOperation;
import com.ixdaro.database.internal.condition.tree.LogicalNode;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Applies {@link AAndLeafNodeNormalizer} on {@link ConstantLeafNode} of any {@link FieldPath}.
 */
public class AndConstantLeafNodeNormalizer extends AAndLeafNodeNormalizer<ConstantLeafNode> {

	public AndConstantLeafNodeNormalizer() {
		super();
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
		List<ConstantLeafNode> constantLeafChildren = getLeafChildrenOfType(logicalNode, ConstantLeafNode.class);
		// With fewer than two constant leaves, no two children can share a field, so nothing can
		// be merged.
		if (constantLeafChildren.size() <= 1) {
			return null;
		}

		Map<FieldPath, List<ConstantLeafNode>> redundantChildrenByField = redundantFieldsForLeafNode(
				constantLeafChildren,
				OPERATOR_TO_NORMALIZE);
		// Empty when every field appears in at most one EQUAL or IN leaf; returning null leaves
		// the node unchanged.
		if (redundantChildrenByField.isEmpty()) {
			return null;
		}
		return normalizeLeafChildrenOfSameField(redundantChildrenByField, logicalNode);
	}

	@Override
	ALeafNode mergeChildren(Map.Entry<FieldPath, List<ConstantLeafNode>> childrenWithSameField) {
		Set<Object> operandsIntersection = getOperandsIntersection(childrenWithSameField.getValue());

		// Example: IN(fa, {"a","b","c"}) and IN(fa, {"b","c","d"}) give {"b","c"} and an IN leaf;
		// EQ(fa, "a") and IN(fa, {"b","c"}) give the empty set and a FalseLeafNode.
		if (operandsIntersection.isEmpty()) {
			// The null parent is harmless because mergeRedundantChildrenWithAndRoot only checks
			// for a false node and builds a new one with the AND's parent.
			return new FalseLeafNode(null);
		} else if (operandsIntersection.size() == 1) {
			return new ConstantLeafNode(
					childrenWithSameField.getKey(),
					LeafOperation.EQUAL,
					operandsIntersection.iterator().next(),
					null);
		} else {
			return new ConstantLeafNode(
					childrenWithSameField.getKey(),
					LeafOperation.IN,
					operandsIntersection,
					null);
		}
	}

	/**
	 * Gets the set instersection of all operands of the {@link ConstantLeafNode} in the input parameter.
	 *
	 * @param constantNodes the list of {@link ConstantLeafNode}.
	 *
	 * @return the set instersection of all operands of the {@link ConstantLeafNode}.
	 */
	@SuppressWarnings("OverlyLongLambda")
	private Set<Object> getOperandsIntersection(List<ConstantLeafNode> constantNodes) {
		// Sorts the grouped list in place so that the seed set comes from the node with the
		// smallest operand size.
		constantNodes.sort(Comparator.comparing(ConstantLeafNode::getOperandSize));
		Set<Object> intersection = new HashSet<>();
		addOperands(intersection, constantNodes.get(0));

		//Get the intersection of all the node having operand set
		constantNodes
				.stream()
				.skip(1)
				.forEach(node -> intersectOperands(intersection, node));

		return intersection;
	}

	private static void addOperands(Set<Object> intersection, ConstantLeafNode constantNode) {
		switch (constantNode.getOperator()) {
			// The default branch is reached only by operators other than EQUAL and IN, which
			// redundantFieldsForLeafNode has already filtered out.
			case EQUAL -> intersection.add(constantNode.getOperand());
			case IN -> intersection.addAll(
					((Collection<?>) constantNode.getOperand())
							.stream()
							.collect(Collectors.toSet()));
			default -> throw new IxdaRoRuntimeException(
					"The operator " + constantNode.getOperator().name() + " is not IN or EQ");
		}
	}

	private static void intersectOperands(Set<Object> intersection, ConstantLeafNode constantNode) {
		switch (constantNode.getOperator()) {
			// Intersecting with a single EQUAL value leaves at most that one value in the set.
			case EQUAL -> intersection.retainAll(Set.of(constantNode.getOperand()));
			case IN -> intersection.retainAll(
					((Collection<?>) constantNode.getOperand())
							.stream()
							.collect(Collectors.toSet()));
			default -> throw new IxdaRoRuntimeException(
					"The operator " + constantNode.getOperator().name() + " is not IN or EQ");
		}
	}

	@SuppressWarnings("OverlyLongLambda")
	@Override
	ConditionNode mergeRedundantChildrenWithAndRoot(
			Map<FieldPath, List<ConstantLeafNode>> redundantChildrenByField,
			LogicalNode logicalNode) {
		// Copies the children so that removing merged leaves does not alter the list of the node
		// being replaced.
		List<ConditionNode> oldNodeChildren = new ArrayList<>(logicalNode.getChildren());
		List<ConditionNode> newNodeChildren = new ArrayList<>();

		for (Map.Entry<FieldPath, List<ConstantLeafNode>> entry : redundantChildrenByField.entrySet()) {

			oldNodeChildren.removeAll(entry.getValue());
			ConditionNode newNodeChild = mergeChildren(entry);
			// One empty intersection makes the whole conjunction false, so the remaining fields
			// are not merged.
			if (FalseLeafNode.isFalseNode(newNodeChild)) {
				// The output condition is false
				return new FalseLeafNode(logicalNode.getParent());
			}
			newNodeChildren.add(newNodeChild);
		}
		// Children that were not merged are appended after the merged leaves, keeping their
		// relative order.
		newNodeChildren.addAll(oldNodeChildren);
		return new LogicalNode(logicalNode.getParent(), BooleanOperator.AND, newNodeChildren);
	}
}
