/*
 * Implements Lock over an AbstractQueuedSynchronizer whose state is 0 when free and 1 when held.
 * Every public method delegates to the one Sync instance with an argument of 1, which the
 * synchronizer ignores.
 */
package com.ixdaro.tech.concurrency.internal.lock;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.AbstractQueuedSynchronizer;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;

/** A mutual exclusion lock that cannot be taken twice, even by the thread holding it. */
public class NonReentrantLock implements Lock {

	private static final class Sync extends AbstractQueuedSynchronizer {
		private static final long serialVersionUID = 1L;

		@Override
		protected boolean tryAcquire(final int arg) {
			// A second acquire by the owner finds state 1 and fails, so a nested lock() by the
			// same thread waits forever instead of counting.
			if (compareAndSetState(0, 1)) {
				setExclusiveOwnerThread(Thread.currentThread());
				return true;
			}
			return false;
		}

		@Override
		protected boolean tryRelease(final int arg) {
			if (getState() == 0) {
				throw new IllegalMonitorStateException("The lock is not held.");
			}
			// The owner is cleared before the state returns to 0 so that a thread acquiring right
			// after cannot have its ownership overwritten.
			setExclusiveOwnerThread(null);
			setState(0);
			return true;
		}

		@Override
		protected boolean isHeldExclusively() {
			// ConditionObject calls this, and its signal throws IllegalMonitorStateException when
			// this returns false.
			return getState() == 1 && getExclusiveOwnerThread() == Thread.currentThread();
		}

		Condition newCondition() {
			return new ConditionObject();
		}
	}

	private final Sync sync = new Sync();

	@Override
	public void lock() {
		this.sync.acquire(1);
	}

	@Override
	public void lockInterruptibly() throws InterruptedException {
		this.sync.acquireInterruptibly(1);
	}

	@Override
	public boolean tryLock() {
		// Tries once without queueing, so it can succeed ahead of threads already waiting in
		// lock().
		return this.sync.tryAcquire(1);
	}

	@Override
	public boolean tryLock(final long time, final TimeUnit unit) throws InterruptedException {
		return this.sync.tryAcquireNanos(1, unit.toNanos(time));
	}

	@Override
	public void unlock() {
		this.sync.release(1);
	}

	@Override
	public Condition newCondition() {
		return this.sync.newCondition();
	}
}
