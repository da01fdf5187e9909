package com.ixdaro.database.internal.condition.tree;

import com.ixdaro.database.internal.condition.ImplementationCode;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * The operator joining the children of a {@link LogicalNode}.
 */
@Getter
@RequiredArgsConstructor
public enum BooleanOperator {
	AND(ImplementationCode.AND),
	OR(ImplementationCode.OR),
	NOT(ImplementationCode.NOT);

	/** The code of the condition this node maps back to. */
	private final ImplementationCode implementationCode;
}
