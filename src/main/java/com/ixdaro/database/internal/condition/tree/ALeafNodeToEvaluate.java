package com.ixdaro.database.internal.condition.tree;

import com.ixdaro.database.api.schema.FieldPath;

import lombok.Getter;

/**
 * A leaf that compares a field with an operand, and so must be evaluated on each record.
 */
public abstract class ALeafNodeToEvaluate extends ALeafNode {

	/** The field compared. */
	@Getter
	private final FieldPath field;

	/**
	 * Creates a leaf comparing a field.
	 *
	 * @param parent the parent node
	 * @param operator the operation
	 * @param field the field compared
	 * @param operand the operand, part of the key
	 */
	protected ALeafNodeToEvaluate(
			final LogicalNode parent,
			final LeafOperation operator,
			final FieldPath field,
			final Object operand) {
		super(parent, operator, new LeafNodeKey(operator, field, operand));
		this.field = field;
	}
}
