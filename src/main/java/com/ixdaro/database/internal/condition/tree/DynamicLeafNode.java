package com.ixdaro.database.internal.condition.tree;

import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.internal.condition.IDynamicCondition;

import lombok.Getter;

/**
 * Leaf of a {@link ConditionTree} comparing a field with a named parameter.
 */
public class DynamicLeafNode extends ALeafNodeToEvaluate {

	/** The name of the parameter. */
	@Getter
	private final String parameterName;

	/**
	 * Creates the leaf of a dynamic condition, with no parent.
	 *
	 * @param condition a condition on one field with no sub-condition
	 */
	public DynamicLeafNode(final IDynamicCondition condition) {
		this(
				ConditionTreeUtils.implementationCodeToLeafOperation(condition.getImplementationCode()),
				condition.getFieldPaths().get(0),
				condition.getParameterName(),
				null);
	}

	/**
	 * Creates a leaf.
	 *
	 * @param operator the operation
	 * @param field the field compared
	 * @param parameterName the name of the parameter
	 * @param parent the parent node
	 */
	public DynamicLeafNode(
			final LeafOperation operator,
			final FieldPath field,
			final String parameterName,
			final LogicalNode parent) {
		super(parent, operator, field, "$" + parameterName);
		this.parameterName = parameterName;
	}

	@Override
	public ConditionNode spawnCopy(final LogicalNode newParent) {
		return new DynamicLeafNode(getOperator(), getField(), this.parameterName, newParent);
	}

	@Override
	public String toString() {
		return getOperator().name() + "(" + getField() + ", $" + this.parameterName + ")";
	}
}
