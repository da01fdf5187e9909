package com.ixdaro.tech.concurrency.api.interrupt;

import java.util.concurrent.CancellationException;

/** Checks whether the current work must stop. */
@FunctionalInterface
public interface IInterruptionChecker {

	/** @throws CancellationException if the current work is interrupted */
	void checkInterruption() throws CancellationException;
}
