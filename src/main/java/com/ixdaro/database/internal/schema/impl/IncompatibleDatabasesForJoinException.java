package com.ixdaro.database.internal.schema.impl;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

/**
 * Thrown when a join links tables that cannot be joined, for instance tables of two databases.
 */
public class IncompatibleDatabasesForJoinException extends IxdaRoRuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message the reason
	 */
	public IncompatibleDatabasesForJoinException(final String message) {
		super(message);
	}
}
