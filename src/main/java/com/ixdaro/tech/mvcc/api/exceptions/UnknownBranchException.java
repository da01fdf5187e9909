package com.ixdaro.tech.mvcc.api.exceptions;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

/**
 * Thrown when a branch is not known to a version history.
 */
public class UnknownBranchException extends IxdaRoRuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message the message
	 */
	public UnknownBranchException(final String message) {
		super(message);
	}

	/**
	 * @param message the message
	 * @param cause the cause
	 */
	public UnknownBranchException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
