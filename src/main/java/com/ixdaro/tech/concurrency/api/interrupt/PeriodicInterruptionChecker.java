package com.ixdaro.tech.concurrency.api.interrupt;

import java.util.concurrent.CancellationException;

/**
 * Checks the interruption only once every few calls, for tight loops. The period is a mask: the
 * check runs when {@code (calls & checkPeriod) == 0}, so it should be a power of two minus one.
 */
public class PeriodicInterruptionChecker implements IInterruptionChecker {

	private final int checkPeriod;

	private int calls;

	/** @param checkPeriod mask of the call counter, e.g. {@code (1 << 12) - 1} */
	public PeriodicInterruptionChecker(final int checkPeriod) {
		this.checkPeriod = checkPeriod;
	}

	@Override
	public void checkInterruption() throws CancellationException {
		if ((this.calls++ & this.checkPeriod) == 0) {
			InterruptionUtil.checkInterruption();
		}
	}
}
