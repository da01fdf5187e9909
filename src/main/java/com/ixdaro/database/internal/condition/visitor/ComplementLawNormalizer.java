package com.ixdaro.database.internal.condition.visitor;

import com.ixdaro.database.internal.condition.tree.BooleanOperator;
import com.ixdaro.database.internal.condition.tree.ConditionNode;
import com.ixdaro.database.internal.condition.tree.ConditionTree;
import com.ixdaro.database.internal.condition.tree.FalseLeafNode;
import com.ixdaro.database.internal.condition.tree.LogicalNode;
import com.ixdaro.database.internal.condition.tree.TrueLeafNode;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Normalize condition trees according to the complement law. If ~A and A are siblings under a AND node, the AND can be
 * replaced by a false leaf node; If ~A and A are siblings under a OR node, the OR can be replaced by a true leaf node.
 */
public class ComplementLawNormalizer extends AConditionTreeVisitor {

	public ComplementLawNormalizer() {
		super();
		this.transformationMode = TransformationMode.IN_ONE_VISIT;
		this.graphVisitType = GraphVisitType.FROM_LEAVES;
	}

	@Override
	protected ConditionNode visitAndGetNewNode(ConditionNode node, ConditionTree context) {
		if (node instanceof LogicalNode) {
			LogicalNode currentNode = (LogicalNode) node;
			BooleanOperator operator = currentNode.getOperator();
			// NOT and any other operator are left unchanged.
			switch (operator) {
				case AND:
					if (containsComplementaryChildren(currentNode)) {
						// The constant leaf takes the replaced node's parent so that it fits into
						// the same place in the tree.
						return new FalseLeafNode(currentNode.getParent());
					}
					return null;
				case OR:
					if (containsComplementaryChildren(currentNode)) {
						return new TrueLeafNode(currentNode.getParent());
					}
					return null;
				default:
					return null;
			}
		} else {
			return null;
		}
	}

	private boolean containsComplementaryChildren(LogicalNode currentNode) {
		// Splits the children into NOT nodes and all the others. partitioningBy always fills both
		// keys, so neither lookup returns null.
		Map<Boolean, List<ConditionNode>> partitionedChildren = currentNode
				.getChildren()
				.stream()
				.collect(Collectors.partitioningBy(child -> child instanceof LogicalNode
						&& ((LogicalNode) child).getOperator().equals(BooleanOperator.NOT)));
		List<ConditionNode> currentNodeChildrenWithNegation = partitionedChildren.get(true);
		List<ConditionNode> currentNodeChildrenWithoutNegation = partitionedChildren.get(false);
		for (ConditionNode nodeWithoutNegation : currentNodeChildrenWithoutNegation) {
			for (ConditionNode nodeWithNegation : currentNodeChildrenWithNegation) {
				// A NOT's operand is its first child.
				ConditionNode nodeWithNegationChild = nodeWithNegation.getChildren().get(0);
				// Children are compared by node key, not by identity. Only direct siblings are
				// checked, and two NOT children are never compared with each other, so NOT(A)
				// beside NOT(NOT(A)) is not matched.
				if (nodeWithNegationChild.getNodeKey().equals(nodeWithoutNegation.getNodeKey())) {
					return true;
				}
			}
		}
		return false;
	}
}
