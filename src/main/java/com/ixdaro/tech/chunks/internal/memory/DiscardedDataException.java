package com.ixdaro.tech.chunks.internal.memory;

/** Thrown when reading data whose memory has been discarded. */
public class DiscardedDataException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public DiscardedDataException() {
		super("The data has been discarded and can no longer be read.");
	}

	public DiscardedDataException(final String message) {
		super(message);
	}
}
