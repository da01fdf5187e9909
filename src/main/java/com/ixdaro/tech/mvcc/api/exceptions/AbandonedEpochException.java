package com.ixdaro.tech.mvcc.api.exceptions;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

/**
 * Thrown when an epoch was released or discarded and cannot be used anymore.
 */
public class AbandonedEpochException extends IxdaRoRuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message the message
	 */
	public AbandonedEpochException(final String message) {
		super(message);
	}

	/**
	 * @param message the message
	 * @param cause the cause
	 */
	public AbandonedEpochException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
