package com.ixdaro.database.internal.condition.visitor;

import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.internal.condition.tree.ALeafNode;
import com.ixdaro.database.internal.condition.tree.ALeafNodeToEvaluate;
import com.ixdaro.database.internal.condition.tree.ConditionNode;
import com.ixdaro.database.internal.condition.tree.LeafOperation;
import com.ixdaro.database.internal.condition.tree.LogicalNode;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * This class is responsible for normalizing then {@link BooleanOperator#AND} sub-trees containing two or more leaf
 * children ({@link ALeafNodeToEvaluate}) where all these nodes filter on the same field in order to transform them in a
 * single leaf node.
 * <p>
 * The merge of the leaf nodes filtering on the same field is delegated to the subclasses of this class that are
 * specific to the given {@link ALeafNodeToEvaluate}.
 * <ul>
 *     <li>Given two leaf nodes, l1 and l2, sharing the same {@link com.ixdaro.database.api.schema.FieldPath}
 *     p but with different values for the {@link LeafOperation#IN} operator:
 *     <ul>
 *         <li>If l1 and l2 share no values VALUES(l1) ∩ VALUES(l2) = ∅ then l1 and l2 are replaced by a {@link
 *         FalseLeafNode}.</li>
 *         <li>If l1 and l2 share one value VALUES(l1) ∩ VALUES(l2) = {v} then l1 and l2 are replaced by a {@link
 *         ConstantLeafNode} with operator {@link LeafOperation#EQUAL} and value v.</li>
 *         <li>If l1 and l2 share more than one value VALUES(l1) ∩ VALUES(l2) = {v1, ..., vN} then l1 and l2 are
 *         replaced by a {@link ConstantLeafNode} with operator {@link LeafOperation#IN} and value {v1, ..., vN}.</li>
 *     </ul>
 *     </li>
 * </ul>
 * <p>
 * This class is also responsible to set the {@link #graphVisitType} to {@link GraphVisitType#FROM_LEAVES} in order to
 * simplify nested boolean expressions in a single {@link AConditionTreeVisitor.TransformationMode#IN_ONE_VISIT}.
 * <p>
 * Example of input condition:
 * <pre>
 *     AND
 *      ├── EQ(fa, "a")  l1
 *      ├── IN(fa, {"b", "c"})  l2
 *      ├──
 * </pre>
 * Output condition:
 * <pre>
 *     FALSE
 * </pre>
 */
public abstract class AAndLeafNodeNormalizer<T extends ALeafNodeToEvaluate> extends AConditionTreeVisitor {

	/**
	 * The {@link LeafOperation} on which normalization is performed
	 */
	static final Set<LeafOperation> OPERATOR_TO_NORMALIZE = Set.of(LeafOperation.EQUAL, LeafOperation.IN);

	/**
	 * Sets the {@link #transformationMode} to {@link TransformationMode#IN_ONE_VISIT} since the normalization of
	 * the leaf nodes can be done in only one pass and sets the {@link #graphVisitType} to
	 * {@link GraphVisitType#FROM_LEAVES}, in order to simplify nested boolean expressions.
	 */
	public AAndLeafNodeNormalizer() {
		// Leaves are visited before their parents, so a nested AND that collapses here is already
		// in its final form when its parent AND is visited, and one pass is enough.
		this.transformationMode = TransformationMode.IN_ONE_VISIT;
		this.graphVisitType = GraphVisitType.FROM_LEAVES;
	}

	/**
	 * Gets the list of children of the input {@link LogicalNode} of type {@link N}.
	 *
	 * @param node      A {@link LogicalNode}.
	 * @param childType The class of {@link N}.
	 * @param <N>       The child type.
	 *
	 * @return The list of children of type {@link N}.
	 */
	<N extends ALeafNodeToEvaluate> List<N> getLeafChildrenOfType(LogicalNode node, Class<N> childType) {
		// Only children of exactly this leaf type are returned, in their original order. Logical
		// children and other leaf types are ignored here and stay untouched in the merged node.
		return node.getChildren()
				.stream()
				.filter(childType::isInstance)
				.map(childType::cast)
				.collect(Collectors.toList());
	}

	/**
	 * Aggregates a {@link List} of {@link ALeafNodeToEvaluate} by {@link FieldPath} and where {@link LeafOperation} is
	 * one of the given operations.
	 *
	 * @param constantNodes      A {@link List} of {@link ALeafNodeToEvaluate}.
	 * @param operationsToFilter The {@link LeafOperation} of the nodes to keep.
	 *
	 * @return A {@link Map} with {@link FieldPath} as key and containing {@link List} of {@link ALeafNodeToEvaluate}
	 * with size greater than 1.
	 */
	@SuppressWarnings("OverlyComplexAnonymousInnerClass")
	Map<FieldPath, List<T>> redundantFieldsForLeafNode(List<T> constantNodes, Set<LeafOperation> operationsToFilter) {
		// Filters on the operator first, then groups by field, and keeps only fields seen twice or
		// more. For example EQ(fa), IN(fa), EQ(fb) gives {fa: [EQ, IN]}. The result is empty when
		// no field repeats, and its iteration order is not specified.
		return constantNodes.stream()
				.filter(constantNode -> operationsToFilter.contains(constantNode.getOperator()))
				.collect(Collectors.groupingBy(ALeafNodeToEvaluate::getField))
				.entrySet()
				.stream()
				.filter(e -> e.getValue().size() > 1)
				.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
	}

	/**
	 * Replaces the nodes of a subtree labeled by {@link BooleanOperator#AND} having two or more
	 * {@link ALeafNodeToEvaluate} children containing the same {@link FieldPath} with a single
	 * {@link ALeafNodeToEvaluate}.
	 *
	 * @param redundantChildrenByField {@link Map} with {@link FieldPath} as key and {@link List} of
	 *                                 {@link ALeafNodeToEvaluate} fields as value.
	 * @param currentNode              The {@link LogicalNode} to be replaced.
	 *
	 * @return If exist, the new {@link ConditionNode} to replace the existing node or {@code null} if nothing could be
	 * merged.
	 */
	ConditionNode normalizeLeafChildrenOfSameField(
			Map<FieldPath, List<T>> redundantChildrenByField,
			LogicalNode currentNode) {
		// Null is the subclass's way of saying that no group could be merged, so the visitor
		// reports no change for this node.
		ConditionNode newNode = mergeRedundantChildrenWithAndRoot(redundantChildrenByField, currentNode);
		if (newNode == null) {
			return null;
		}
		// An AND left with a single child is pointless, so that child is copied under the AND's
		// own parent and replaces the whole AND.
		if (newNode.getChildren().size() == 1) {
			// We can replace the AND with the newly created node
			return newNode.getChildren().get(0).spawnCopy(currentNode.getParent());
		} else {
			return newNode;
		}
	}

	/**
	 * Implementations return the node that replaces logicalNode, or null when nothing merged. The
	 * result may be a non-AND node, such as a false leaf, and must take logicalNode's parent as
	 * its parent.
	 */
	abstract ConditionNode mergeRedundantChildrenWithAndRoot(
			Map<FieldPath, List<T>> redundantChildrenByField,
			LogicalNode logicalNode);

	/**
	 * Merges the leaf nodes of type {@link T} of the input {@link Map.Entry}.
	 */
	abstract ALeafNode mergeChildren(Map.Entry<FieldPath, List<T>> childrenWithSameField);
}
