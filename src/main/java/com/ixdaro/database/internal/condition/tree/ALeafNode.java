package com.ixdaro.database.internal.condition.tree;

import java.util.List;

import lombok.Getter;

/**
 * Leaf of a {@link ConditionTree}: a node with no child.
 */
public abstract class ALeafNode extends ConditionNode {

	/** The operation of the leaf. */
	@Getter
	private final LeafOperation operator;

	/**
	 * Creates a leaf.
	 *
	 * @param parent the parent node
	 * @param operator the operation of the leaf
	 * @param nodeKey the key of the leaf
	 */
	protected ALeafNode(final LogicalNode parent, final LeafOperation operator, final IConditionNodeKey nodeKey) {
		super(parent, nodeKey);
		this.operator = operator;
	}

	@Override
	public List<ConditionNode> getChildren() {
		return List.of();
	}
}
