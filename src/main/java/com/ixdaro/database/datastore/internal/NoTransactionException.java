package com.ixdaro.database.datastore.internal;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

/**
 * Thrown when an operation needs an open transaction and none is open.
 */
public class NoTransactionException extends IxdaRoRuntimeException {

	private static final long serialVersionUID = 1L;

	/** Builds the exception without a message. */
	public NoTransactionException() {
		super();
	}

	/**
	 * @param message the message
	 */
	public NoTransactionException(final String message) {
		super(message);
	}
}
