package com.ixdaro.database.internal.condition.tree;

import com.ixdaro.database.internal.condition.ImplementationCode;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * The operation of a leaf of a {@link ConditionTree}.
 */
@Getter
@RequiredArgsConstructor
public enum LeafOperation {
	EQUAL(ImplementationCode.EQ),
	IN(ImplementationCode.IN),
	TRUE(ImplementationCode.TRUE),
	FALSE(ImplementationCode.FALSE),
	LIKE(ImplementationCode.LIKE),
	CONTAINS_IGNORE_CASE(ImplementationCode.CONTAINS_IGNORE_CASE),
	GREATER(ImplementationCode.G),
	GREATER_OR_EQUAL(ImplementationCode.GE),
	LESS(ImplementationCode.L),
	LESS_OR_EQUAL(ImplementationCode.LE);

	/** The code of the condition this leaf maps back to. */
	private final ImplementationCode implementationCode;
}
