package com.ixdaro.tech.concurrency.internal.cancellable.impl;

import com.ixdaro.tech.concurrency.api.interrupt.IInterruptor;
import com.ixdaro.tech.concurrency.internal.cancellable.ICancellableTask;
import com.ixdaro.tech.core.internal.observability.Observability;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.StatusCode;
import io.opentelemetry.context.Context;
import io.opentelemetry.context.Scope;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.TimeoutException;

import lombok.Getter;

/**
 * Class used when the output is not needed but simply the statement of the completion of the task.
 * <p/>
 * On interruption uses an exception to stop the processing
 * <p/>
 * Default constructor behaviour:<ul>
 * <li>if the task is created while a {@link ICancellableTask} is running on the current thread:
 * use that task's interruptor</li>
 * <li>otherwise, if a new interruptor is passed: use it</li>
 * <li>otherwise: create a default interruptor</li>
 * </ul>
 */
public abstract class CancellableForkJoinTask<T> extends ForkJoinTask<T> implements ICancellableTask {

	private static final long serialVersionUID = 60106L;


	/** Interruptor used to check cancellation. */
	protected final IInterruptor interruptor;

	/**
	 * Parent span
	 */
	protected final transient Span parentSpan;

	/**
	 * Context of user which created this task
	 */
	protected final transient Context context;
	
	/** Archive of previous task which has been called by exec. */
	@Getter
	protected transient ICancellableTask previousTask;


	// ---------------------------------------------------------------------------------------
	// Constructors.
	// ---------------------------------------------------------------------------------------

	/**
	 * Creates an interruptible task.<br/>
	 * Uses a new {@link ExceptionInterruptor} unless a task is currently running on this thread.
	 */
	protected CancellableForkJoinTask() {
		// The interruptor created here is ignored when a task is current on this thread.
		this(new ExceptionInterruptor());
	}

	/**
	 * Creates an interruptible task.<br/>
	 * Default constructor behaviour:<ul>
	 * <li>if the task is created while a {@link ICancellableTask} is running on the current thread:
	 * use that task's interruptor</li>
	 * <li>otherwise, use the new interruptor passed</li>
	 * </ul>
	 */
	protected CancellableForkJoinTask(final IInterruptor interruptor) {
		super();
		// Read at construction so that a task forked from inside another task shares its
		// cancellation.
		final ICancellableTask parentTask = InternalCancellationUtils.getCurrentTask();
		parentSpan = Span.current();
		context = Context.current();
		if (parentTask == null) {
			this.interruptor = interruptor;
		} else {
			this.interruptor = parentTask.getInterruptor();
		}
	}

	/**
	 * Executes the task unless it has been interrupted, in which case it is cancelled.
	 * {@inheritDoc}
	 */
	@Override
	protected final boolean exec() {
		// An interrupted task is never run; it is cancelled and reported as finished, so joining
		// it throws CancellationException.
		if (!interruptor.isInterrupted()) {
			pushExecutionContext();
			final Span span;
			if (Observability.shouldTraceAccordingToSpanLevel(this)) {
				span = Observability.getTracer()
					.spanBuilder(getClass().getSimpleName())
					.setParent(context)
					.startSpan();
				span.setAttribute("task", Observability.normalizeSpace(toString()))
					.setAttribute("thread", Thread.currentThread().getName());
			} else {
				span = parentSpan;
			}
			try(Scope scope = span.makeCurrent()) {
				return executeTask();
			} catch (Throwable t) {
				span.recordException(t)
					.setStatus(StatusCode.ERROR);
				// Rethrown so ForkJoinTask records the exceptional completion.
				throw t;
			} finally {
				popExecutionContext();

				if (span != parentSpan) {
					span.end();
				}
			}
		}
		super.cancel(false);
		return true;
	}

	protected abstract boolean executeTask();

	/**
	 * Pushes this task as current task on the current thread.
	 */
	protected void pushExecutionContext() {
		// Kept in a field rather than returned, and cleared on pop.
		previousTask = InternalCancellationUtils.getCurrentTask();
		InternalCancellationUtils.setCurrentTask(this);
	}

	/** Pops a task as current task on the current thread. */
	protected void popExecutionContext() {
		InternalCancellationUtils.setCurrentTask(previousTask);
		previousTask = null;
	}

	/**
	 * Cancel the task explicitly.
	 * @param mayInterruptIfRunning Is the interruption meant to interrupt the interruptor as well
	 * {@inheritDoc}
	 */
	@Override
	public boolean cancel(final boolean mayInterruptIfRunning) {
		if (mayInterruptIfRunning) {
			// Only with mayInterruptIfRunning is the interruptor interrupted, which stops every
			// task sharing it.
			this.interruptor.interrupt();
		}
		return super.cancel(mayInterruptIfRunning);
	}

	/**
	 * Checks the interruption of the computation through the {@link #interruptor}.
	 */
	public void checkInterruption() throws CancellationException {
		this.interruptor.checkInterruption();
	}

	/**
	 * Gives access to the interruptor related to the task.
	 */
	@Override
	public IInterruptor getInterruptor() {
		return this.interruptor;
	}

	/**
	 * Extension of {@link ExceptionInterruptor} with timeouts.<br/>
	 * The {@link #interruptionTime} represents the timestamp starting from which the computation
	 * will be cancelled.<br/>
	 * Each method checks the timeout first, then delegates to {@link ExceptionInterruptor}.
	 */
	public static class TimedInterruptor extends ExceptionInterruptor {

		/** Timestamp starting from which the computation will be interrupted. */
		@SuppressWarnings("WeakerAccess")
		protected final long interruptionTime;

		/**
		 * @param interruptionTime timestamp starting from which computation will be interrupted,
		 *                         in millis (cf {@link System#currentTimeMillis()})
		 */
		public TimedInterruptor(final long interruptionTime) {
			// An absolute timestamp, not a duration: passing System.currentTimeMillis() + 5000
			// makes every check after 5 s report a TimeoutException.
			this.interruptionTime = interruptionTime;
		}

		/**
		 * Calls {@link #interruptIfTimeout() interruptIfTimeout} then
		 * {@link ExceptionInterruptor#checkInterruption()}.
		 */
		@Override
		public void checkInterruption() throws CancellationException {
			interruptIfTimeout();
			super.checkInterruption();
		}

		/**
		 * Calls {@link #interruptIfTimeout() interruptIfTimeout} and returns {@link #exception}.
		 */
		@Override
		public Throwable getException() {
			interruptIfTimeout();
			return super.getException();
		}

		/**
		 * Calls {@link #interruptIfTimeout() interruptIfTimeout} and returns whether this is interrupted.
		 */
		@SuppressWarnings("BooleanMethodIsAlwaysInverted")
		@Override
		public boolean isInterrupted() {
			interruptIfTimeout();
			return super.isInterrupted();
		}

		/**
		 * Meant to be called in all other methods.<br/>
		 * Interrupts with a {@link TimeoutException}
		 * if {@link #exception} is {@code null} and the {@link #interruptionTime}
		 * deadline has been reached.
		 */
		protected void interruptIfTimeout() {
			// Once an exception is stored the deadline is no longer checked, so an earlier
			// interruption keeps its own exception.
			if (this.exception == null && System.currentTimeMillis() >= this.interruptionTime) {
				interrupt(TimeoutException::new);
			}
		}

	}
}
