package com.ixdaro.tech.concurrency.internal.cancellable.impl;

import com.ixdaro.tech.concurrency.api.interrupt.IInterruptor;
import com.ixdaro.tech.concurrency.internal.cancellable.ICancellableTask;
import com.ixdaro.tech.core.api.logger.TechLoggerConstants;
import com.ixdaro.tech.core.api.properties.IxdaRoProperty;
import com.ixdaro.tech.core.api.properties.PropertyRegistry;
import com.ixdaro.tech.core.internal.log.LoggerSwitcher;
import com.ixdaro.tech.core.internal.observability.Observability;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.StatusCode;
import io.opentelemetry.context.Context;
import io.opentelemetry.context.Scope;

import java.util.concurrent.CountedCompleter;
import java.util.logging.Logger;

import lombok.Getter;

/**
 * <p>
 * A {@link CountedCompleter} that can be cancelled through its {@link ExceptionInterruptor}.
 * </p>
 * <p>
 * Exception behaviour: if the computation throws, the exception is stored in the {@link #interruptor}
 * and, if the completer of this task is not a {@link CancellableCountedCompleter}, that completer
 * is completed exceptionally.
 * </p>
 */
public abstract class CancellableCountedCompleter<T> extends CountedCompleter<T> implements
	ICancellableTask {

	private static final long serialVersionUID = 60100L;

	/**
	 * The default logger.
	 */
	private static final Logger LOGGER = TechLoggerConstants.CONCURRENCY_LOGGER;

	/**
	 * The legacy logger, passed along with {@link #LOGGER} to {@link LoggerSwitcher}.
	 */
	@SuppressWarnings("deprecation")
	private static final java.util.logging.Logger OLD_LOGGER = java.util.logging.Logger.getLogger(CancellableCountedCompleter.class.getName());

	/**
	 * Boolean whether to log the suppressed exceptions encountered while executing a {@link CancellableCountedCompleter}
	 */
	protected static final boolean LOG_SUPPRESSED_EXCEPTIONS = PropertyRegistry.getBoolean(IxdaRoProperty.LOG_SUPPRESSED_PROPERTY, true);

	/**
	 * A helper object to interrupt the current task.
	 */
	protected final ExceptionInterruptor interruptor;

	/**
	 * Span of user which created this task
	 */
	protected final transient Span parentSpan;

	/**
	 * Span of this task
	 */
	@Getter
	private transient Span currentSpan;

	/**
	 * Was this task executed
	 */
	private transient boolean startTask;

	/**
	 * Context of user which created this task
	 */
	protected final transient Context traceContext;

	/**
	 * The pool ID value meaning that the completer can be completed in any pool.
	 */
	public final static int WHATEVER_POOL = -1;

	/**
	 * The ID of the pool in which this completer should preferably be completed.<br>
	 * It is {@link #WHATEVER_POOL} initially and can only be set to one other value.
	 */
	protected volatile int preferredCompletionPoolId = -1;

	/**
	 * Creates an initially empty task.<br>
	 * This task inherits the interruptor from its completer when it is a {@link CancellableCountedCompleter}.
	 */
	protected CancellableCountedCompleter(final CountedCompleter<?> completer) {
		// Sharing the completer's interruptor means an exception or cancellation in any task of
		// the tree interrupts every task that shares it.
		this(completer, retrieveInterruptor(completer));
	}

	/**
	 * Creates an initially empty task.
	 *
	 * @param interruptor a cancellation interrupter
	 */
	protected CancellableCountedCompleter(final CountedCompleter<?> completer, final IInterruptor interruptor) {
		super(completer);
		// Span and context are captured on the creating thread, because compute may run later on a
		// pool worker where the current span is unrelated.
		parentSpan = Span.current();
		traceContext = Context.current();
		// Anything that is not an ExceptionInterruptor, null included, is replaced by a new one,
		// so the field is never null and there is always somewhere to store an exception.
		this.interruptor = interruptor instanceof ExceptionInterruptor exceptionInterruptor ? exceptionInterruptor : new ExceptionInterruptor();
	}

	/**
	 * Creates an initially empty task.
	 *
	 * @param interruptor a cancellation interrupter
	 */
	protected CancellableCountedCompleter(final IInterruptor interruptor) {
		this(null, interruptor);
	}

	/**
	 * @param completer a parent completer
	 * @return the interruptor of the parent completer, if it is an instance of {@link CancellableCountedCompleter}
	 *         , or a new one otherwise
	 */
	protected static ExceptionInterruptor retrieveInterruptor(final CountedCompleter<?> completer) {
		return completer instanceof CancellableCountedCompleter ? ((CancellableCountedCompleter<?>) completer).interruptor : new ExceptionInterruptor();
	}

	/**
	 * Performs the safe operations on this task, meaning the operation
	 * that are protected by interruptions, and whose exceptions are stored
	 * in the {@link #interruptor exception interruptor}.
	 *
	 * @throws Throwable which actually can be a checked exception such as {@link InterruptedException} or sm else.
	 */
	protected abstract void computeSafely() throws Throwable;


	/**
	 * Sets the preferred completion pool ID.
	 */
	public void setPreferredCompletionPoolId(final int poolId) {
		// Setting the same ID again is accepted; only changing an already chosen ID to a different
		// value is rejected.
		if (preferredCompletionPoolId != -1 && preferredCompletionPoolId != poolId) {
			throw new IllegalArgumentException("The preferred completion pool ID of a completer should not be set more than once.");
		}
		preferredCompletionPoolId = poolId;

	}

	/**
	 * Returns the preferred completion pool ID, if any.
	 */
	public int getPreferredCompletionPoolId() {
		return preferredCompletionPoolId;
	}

	/**
	 * Procedure after the call to {@link #execSafely()}.
	 * Can be overriden by subclasses.
	 *
	 * @param t If an exception occurred while performing {@link #execSafely()} or
	 *          task was cancelled
	 */
	protected void afterCompute(final Throwable t) {
		// can be overridden
		tryComplete();
	}

	/**
	 * Main computation operation of the task
	 * @throws Throwable if the computation fails
	 */
	protected void execSafely() throws Throwable {
		computeSafely();
	}

	/**
	 * Procedure after the call to {@link #compute()} has completed.
	 * Calls {@link #afterCompute} by default.
	 *
	 * @param t If an exception occurred while performing task or
	 *          task was cancelled
	 */
	protected void afterExec(final Throwable t) {
		afterCompute(t);
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * Primary task computation which wraps {@link #execSafely()} with an interrupts management.<br/>
	 * If an interrupt is requested before the start of the computation (see {@link #cancel(Throwable)}),
	 * then this computation will not start.<br/>
	 * If the {@link #execSafely()} method throws an exception, it will interrupt the task but this
	 * exception will not be thrown in this method; it is stored in the {@link #interruptor}.
	 * </p>
	 */
	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public final void compute() {
		Throwable ex = null;
		// Reset first so that terminateSpan treats the task as not started unless the interruption
		// check below passes.
		startTask = false;
		// The previous task is restored in the finally block, so a task run nested on the same
		// thread leaves the outer task current afterwards.
		ICancellableTask prevTask = pushExecutionContext();

		if (Observability.shouldTraceAccordingToSpanLevel(this)) {
			currentSpan = Observability.getTracer()
				.spanBuilder(getClass().getSimpleName())
				.setParent(traceContext)
				.setAttribute("task", Observability.normalizeSpace(toString()))
				.setAttribute("thread", Thread.currentThread().getName())
				.startSpan();
		} else {
			// When not tracing, the parent span is reused; terminateSpan never ends it because
			// this task does not own it.
			currentSpan = parentSpan;
		}

		// The scope closes before afterExec, so afterExec and the tryComplete it triggers run
		// outside this task's span.
		try (Scope scope = currentSpan.makeCurrent()) {
			// Interruption is checked only once, before the work; a task interrupted before it
			// starts never calls execSafely.
			startTask = !interruptor.isInterrupted();
			if (startTask) {
				execSafely();
			} else {
				onCancelledComputation(interruptor.getException());
			}
		} catch (Throwable t) {
			ex = t;
			// The throwable is stored and logged instead of rethrown, so the pool never sees this
			// task fail; completers learn of it through the interruptor.
			handleException(t);
			currentSpan.setStatus(StatusCode.ERROR);
		} finally {
			try {
				// Runs even on failure or cancellation; by default it calls tryComplete, and
				// without it the pending counts up the tree would never reach zero.
				this.afterExec(ex);
			} catch (Throwable t) {
				// A failure in afterExec is stored the same way, and the execution context is
				// still popped.
				this.handleException(t);
			} finally {
				popExecutionContext(prevTask);
			}
		}
	}

	/**
	 * Called when the execution of the task has ended due to some exception.<br>
	 * This method stores the exception in this task interruptor.
	 */
	protected void handleException(Throwable t) {
		// currentSpan is null when compute never ran on this instance, e.g. when it is only
		// completed by its children.
		if (currentSpan != null) {
			currentSpan.recordException(t);
		}

		// Interrupting the shared interruptor makes every task sharing it skip its work once it
		// starts.
		this.interruptor.interrupt(t);
		this.onSuppressedException(t);
	}

	/**
	 * Executes an operation when the computation has ended in a normal fashion because it has been cancelled.<br>
	 * Does nothing by default.
	 *
	 * @param t Throwable causing completion
	 */
	protected void onCancelledComputation(Throwable t) {
		//to override
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * Overrides the method to have a consistent behaviour regardless of the current task.<br>
	 * Calls {@link #interruptor}'s {@link IInterruptor#interrupt()}.
	 * </p>
	 */
	@Override
	public boolean cancel(final boolean mayInterruptIfRunning) {
		// mayInterruptIfRunning is ignored and the ForkJoinTask status is left unchanged; only the
		// interruptor is interrupted.
		return this.interruptor.interrupt();
	}

	/**
	 * Interrupts this task.
	 *
	 * @param exception the exception explaining the interruption
	 */
	public void cancel(Throwable exception) {
		this.interruptor.interrupt(exception);
	}

	public void checkInterruption() throws Throwable {
		this.interruptor.checkInterruption();
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * Overrides the method to take into account the {@link #interruptor} and catch
	 * any exception that is thrown in it.
	 * </p>
	 */
	@Override
	public final void onCompletion(final CountedCompleter<?> caller) {
		// The interruptor is read once: when interrupted, onRegularCompletion is skipped and its
		// exception is propagated instead.
		try {
			// The completion is always done in its entirety without interruptions
			// to make sure the state of the task tree unfolds properly
			if (!this.interruptor.isInterrupted()) {
				// Push the task so that, in case of a cancellation here,
				// the exceptions happening are actually associated
				// to this task instead of a parent task
				ICancellableTask prevTask = this.pushExecutionContext();
				try {
					onRegularCompletion(caller);
				} catch (Throwable ex) {
					handleException(ex);
					// A non-cancellable completer does not read the interruptor, so it only sees
					// the failure through completeExceptionally.
					if(!(getCompleter() instanceof CancellableCountedCompleter)) {
						// if the completer is not a task, then we want it to receive the exception
						completeExceptionally(interruptor.getException());
					}
				} finally {
					popExecutionContext(prevTask);
				}
			} else {
				// There was an interruption: propagate its exception
				performExceptionalCompletion(interruptor.getException(), caller);
			}
		} finally {
			// Ends the span of this task if needed
			terminateSpan();

			// False by default; subclasses returning true get this task marked done after
			// completion whatever the outcome.
			if (autoComplete()) {
				quietlyComplete();
			}
		}
	}

	protected boolean autoComplete() {
		return false;
	}

	private void terminateSpan() {
		// End span if necessary
		if (currentSpan != parentSpan) {
			// startTask is false when the task was cancelled before running, so its span is closed
			// with an error status.
			if (startTask) {
				currentSpan.end();
			} else if (currentSpan != null) {
				// Close span which will not start task because task was cancelled
				currentSpan.setStatus(StatusCode.ERROR).end();
			}
		}
	}

	/**
	 * Procedure before the call to {@link #onExceptionalCompletion(Throwable, CountedCompleter)}.<br>
	 * Can be overridden by sub-classes.
	 *
	 * @param t an exception completing the parent
	 * @param caller a count completer completing this instance
	 */
	protected void performExceptionalCompletion(Throwable t, CountedCompleter<?> caller) {
		// Only reached after isInterrupted returned true, so an exception has been stored.
		assert t != null : "Exception should not be null there!";
		if (!(getCompleter() instanceof CancellableCountedCompleter)) {
			// if the completer is not a task, then we want it to receive the exception
			completeExceptionally(t);
		} else {
			onExceptionalCompletion(t, caller);
		}
	}

	/**
	 * Get the interruptor which handle execution tasks.
	 *
	 * @return {@link ExceptionInterruptor}
	 */
	@Override
	public ExceptionInterruptor getInterruptor() {
		return this.interruptor;
	}


	/**
	 * Pushes this task as current task on the current thread.
	 * <p>
	 * <b>The returned previous task must be passed to {@link #popExecutionContext(ICancellableTask)}
	 * when this task completes.</b>
	 */
	protected ICancellableTask pushExecutionContext() {
		// Returning the previous task lets nested tasks on one thread restore it in order.
		ICancellableTask prev = InternalCancellationUtils.getCurrentTask();
		InternalCancellationUtils.setCurrentTask(this);
		return prev;
	}

	/**
	 * Pops a task as current task on the current thread.
	 */
	protected void popExecutionContext(ICancellableTask prevTask) {
		InternalCancellationUtils.setCurrentTask(prevTask);
	}

	protected void onRegularCompletion(CountedCompleter<?> caller) throws Throwable {
		// can be overridden
		super.onCompletion(caller);
	}

	/**
	 * Called when an exception was thrown in the {@link #computeSafely() computation}
	 * (either the {@link #execSafely() intermediary} or {@link #afterExec(Throwable) final}
	 * ones), or during the completion.
	 * <p>
	 * Logs the exception if {@link #LOG_SUPPRESSED_EXCEPTIONS} is set.
	 *
	 * @param ex the error thrown (can be an exception interrupting this task)
	 */
	protected void onSuppressedException(Throwable ex) {
		if (LOG_SUPPRESSED_EXCEPTIONS) {
			LoggerSwitcher.warning(
					OLD_LOGGER,
					LOGGER,
					() -> "Encountered a suppressed exception while executing a " + CountedCompleter.class.getSimpleName() + ": " + this,
					ex);
		}
	}

	/**
	 * Called when the task of the current completer has terminated with an exception.<br>
	 * This method is meant to prevent the completer to be completed by its first completing
	 * child so that other children can finish their interruption procedure and
	 * {@link MultiCancellableCountedCompleter#performExceptionalCompletion(Throwable, CountedCompleter) this method}
	 * can be actually called.<br>
	 * As a consequence, if this counted completer is not completed yet, we do not want to call
	 * {@link #onExceptionalCompletion(Throwable, CountedCompleter)} since in that case
	 * this would cascade the exception up in the current completer.<br>
	 * <b>Note.</b> This method will not complete this instance exceptionally.
	 *
	 * @param ex an exception completing the parent
	 * @param caller a count completer completing this instance
	 * @return {@code false} if this completer was not done yet, the result of
	 *         {@link #onExceptionalCompletion(Throwable, CountedCompleter)} otherwise
	 */
	protected boolean completeExceptionallyIfNeeded(Throwable ex, CountedCompleter<?> caller) {
		if (!isDone()) {
			// quietlyComplete does not trigger onCompletion, so the span has to be ended here or
			// it would stay open.
			terminateSpan();
			// We do not use #tryComplete(), otherwise if the pending count is zero,
			// then the parent would receive a completion evt and its #onRegularCompletion()
			// method should not be called at this point.
			quietlyComplete();
			return false;
		} else {
			// Only reached once this completer is already done.
			return super.onExceptionalCompletion(ex, caller);
		}
	}

}
