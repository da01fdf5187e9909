package com.ixdaro.database.internal.condition.tree;

import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.internal.condition.IConstantCondition;

import java.util.Collection;

import lombok.Getter;

/**
 * Leaf of a {@link ConditionTree} comparing a field with a constant.
 */
public class ConstantLeafNode extends ALeafNodeToEvaluate {

	/** The constant operand. */
	@Getter
	private final Object operand;

	/**
	 * Creates the leaf of a constant condition, with no parent.
	 *
	 * @param condition a condition on one field with no sub-condition
	 */
	public ConstantLeafNode(final IConstantCondition condition) {
		this(
				condition.getFieldPaths().get(0),
				ConditionTreeUtils.implementationCodeToLeafOperation(condition.getImplementationCode()),
				condition.getOperand(),
				null);
	}

	/**
	 * Creates a leaf.
	 *
	 * @param field the field compared
	 * @param operator the operation
	 * @param operand the constant
	 * @param parent the parent node
	 */
	public ConstantLeafNode(
			final FieldPath field,
			final LeafOperation operator,
			final Object operand,
			final LogicalNode parent) {
		super(parent, operator, field, operand);
		this.operand = operand;
	}

	/** @return the number of values of the operand: the size of a collection, else 1 */
	public int getOperandSize() {
		return this.operand instanceof Collection<?> values ? values.size() : 1;
	}

	@Override
	public ConditionNode spawnCopy(final LogicalNode newParent) {
		return new ConstantLeafNode(getField(), getOperator(), this.operand, newParent);
	}

	@Override
	public String toString() {
		return getOperator().name() + "(" + getField() + ", " + this.operand + ")";
	}
}
