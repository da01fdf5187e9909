package com.ixdaro.tech.mvcc.api.exceptions;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.mvcc.api.IEpoch;

/**
 * Thrown when data of a version was read after that version was discarded.
 */
public class DiscardedEpochException extends IxdaRoRuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * @param epoch the discarded epoch
	 */
	public DiscardedEpochException(final IEpoch epoch) {
		super("The version of epoch " + epoch.toHumanString() + " was discarded while being read");
	}
}
