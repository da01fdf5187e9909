/*
 * Argument exception raised for a query condition operand that is null or not of the expected
 * class. The operand-based constructors build their message with createMessage, and the string
 * constructor takes a free-form message.
 */
package com.ixdaro.database.datastore.private_.query.plan.condition;

public class IllegalConditionOperandException extends IllegalArgumentException {

	/** Serial version UID. */
	private static final long serialVersionUID = -5205741263112644058L;

	public IllegalConditionOperandException(final String message) {
		super(message);
	}

	public IllegalConditionOperandException(final Object operand, final Class<?> expectedClass) {
		super(IllegalConditionOperandException.createMessage(operand, expectedClass));
	}

	public IllegalConditionOperandException(final Object operand,
			final Class<?> expectedClass,
			final Throwable cause) {
		super(IllegalConditionOperandException.createMessage(operand, expectedClass), cause);
	}

	/**
	 * Creates an error message to be used in constructors of this class.
	 */
	private static String createMessage(final Object operand, final Class<?> expectedClass) {
		// A null operand has no class to report, so it gets its own message that names only the
		// expected type.
		if (operand == null) {
			return "Query condition operand is null, should not be null and of type "
					+ expectedClass.getSimpleName() + ".";
		}
		// Example: operand 5 with String expected gives "Query condition operand '5' is of the
		// wrong type, is Integer but should be String."
		return new StringBuilder().append("Query condition operand '")
				.append(String.valueOf(operand))
				.append("' is of the wrong type, is ")
				.append(operand.getClass().getSimpleName())
				.append(" but should be ")
				.append(expectedClass.getSimpleName())
				.append(".")
				.toString();
	}
}
