package com.ixdaro.database.internal.condition.visitor;

import com.ixdaro.database.internal.condition.tree.ALeafNode;
import com.ixdaro.database.internal.condition.tree.BooleanOperator;
import com.ixdaro.database.internal.condition.tree.ConditionNode;
import com.ixdaro.database.internal.condition.tree.ConditionTree;
import com.ixdaro.database.internal.condition.tree.LogicalNode;

import java.util.Comparator;

/**
 * This visitor reorders the children of "AND" nodes, trying to put "faster" conditions first. This way we hope that
 * applying them in that order will find the result faster.
 */
public class AndOrderVisitor extends AConditionTreeVisitor {

	public AndOrderVisitor() {
		super();
		this.graphVisitType = GraphVisitType.FROM_LEAVES;
		this.transformationMode = TransformationMode.IN_ONE_VISIT;
	}

	@Override
	protected ConditionNode visitAndGetNewNode(ConditionNode node, ConditionTree context) {
		if (node instanceof LogicalNode logicalNode) {
			if (!logicalNode.getOperator().equals(BooleanOperator.AND)) {
				return null;
			}

			// Sorts the children in place and still returns null below, so the tree changes
			// without being reported as edited. The sort is stable, so children with equal cost
			// keep their relative order.
			logicalNode.getChildren().sort(Comparator.comparing(this::evaluateCost));
		}

		return null;
	}

	/**
	 * Evaluates in a heuristic way how fast a {@link ConditionNode} should be evaluated.
	 * <p>
	 * If this returns something higher than 100 it is considered a bug.
	 */
	private int evaluateCost(ConditionNode node) {
		if (node instanceof LogicalNode logicalNode) {
			return switch (logicalNode.getOperator()) {
				// An AND costs as much as its cheapest child. An AND with no children throws here.
				case AND -> logicalNode
						.getChildren()
						.stream()
						.mapToInt(this::evaluateCost)
						.min()
						.orElseThrow();
				// An OR costs as much as its most expensive child.
				case OR -> logicalNode
						.getChildren()
						.stream()
						.mapToInt(this::evaluateCost)
						.max()
						.orElseThrow();
				// Mirrors the child's cost within 0 to 100, so NOT(EQUAL) costs 99. Only the first
				// child is read.
				case NOT -> 100 - evaluateCost(logicalNode.getChildren().get(0));
			};
		} else if (node instanceof ALeafNode leafNode) {
			return switch (leafNode.getOperator()) {
				// Leaf costs run from 0 for FALSE to 100 for TRUE, and the composite rules above
				// keep every result in that range.
				case EQUAL -> 1;
				case IN -> 10;
				case GREATER, LESS -> 49;
				case LIKE, CONTAINS_IGNORE_CASE -> 50;
				case GREATER_OR_EQUAL, LESS_OR_EQUAL -> 51;
				case TRUE -> 100;
				case FALSE -> 0;
			};
		}

		// Reached only by nodes that are neither logical nor leaf nodes.
		throw new IllegalStateException("Unrecognized node type: " + node + ".");
	}
}
