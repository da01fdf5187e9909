package com.ixdaro.database.internal.condition.tree;

import com.ixdaro.database.api.schema.FieldPath;

import lombok.EqualsAndHashCode;

/**
 * Key of an {@link ALeafNode}: its operation, field and operand.
 */
@EqualsAndHashCode
public class LeafNodeKey implements IConditionNodeKey {

	/** The operation. */
	private final LeafOperation operation;

	/** The field, {@code null} for constant leaves. */
	private final FieldPath field;

	/** The operand (constant value or parameter name), {@code null} for constant leaves. */
	private final Object operand;

	/**
	 * Key of a leaf reading no field.
	 *
	 * @param operation the operation
	 */
	protected LeafNodeKey(final LeafOperation operation) {
		this(operation, null, null);
	}

	/**
	 * Key of a leaf comparing a field with an operand.
	 *
	 * @param operation the operation
	 * @param field the field
	 * @param operand the operand
	 */
	public LeafNodeKey(final LeafOperation operation, final FieldPath field, final Object operand) {
		this.operation = operation;
		this.field = field;
		this.operand = operand;
	}
}
