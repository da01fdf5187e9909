package com.ixdaro.database.internal.condition.tree;

import com.ixdaro.database.api.ICondition;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * Node of a {@link ConditionTree} holding a condition that is not a base condition, kept whole.
 */
public class CustomConditionNode extends ConditionNode {

	/** The condition held. */
	@Getter
	private final ICondition customCondition;

	/**
	 * Creates the node.
	 *
	 * @param parent the parent node
	 * @param customCondition the condition held
	 */
	public CustomConditionNode(final LogicalNode parent, final ICondition customCondition) {
		super(parent, new CustomNodeKey(customCondition));
		this.customCondition = customCondition;
	}

	@Override
	public List<ConditionNode> getChildren() {
		return List.of();
	}

	@Override
	public ConditionNode spawnCopy(final LogicalNode newParent) {
		return new CustomConditionNode(newParent, this.customCondition);
	}

	@Override
	public String toString() {
		return String.valueOf(this.customCondition);
	}

	/** Key of a {@link CustomConditionNode}: the condition itself. */
	@EqualsAndHashCode
	private static final class CustomNodeKey implements IConditionNodeKey {

		/** The condition held. */
		private final ICondition condition;

		private CustomNodeKey(final ICondition condition) {
			this.condition = condition;
		}
	}
}
