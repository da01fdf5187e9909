package com.ixdaro.database.internal.condition;

/**
 * The operation a base condition performs.
 */
public enum ImplementationCode {
	/** All sub-conditions hold. */
	AND,
	/** At least one sub-condition holds. */
	OR,
	/** The single sub-condition does not hold. */
	NOT,
	/** Always holds. */
	TRUE,
	/** Never holds. */
	FALSE,
	/** The field equals the operand. */
	EQ,
	/** The field is one of the operand's values. */
	IN,
	/** The field is lower than the operand. */
	L,
	/** The field is lower than or equal to the operand. */
	LE,
	/** The field is greater than the operand. */
	G,
	/** The field is greater than or equal to the operand. */
	GE,
	/** The field matches the operand pattern. */
	LIKE,
	/** The field contains the operand, ignoring case. */
	CONTAINS_IGNORE_CASE
}
