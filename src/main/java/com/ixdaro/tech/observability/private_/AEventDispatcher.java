package com.ixdaro.tech.observability.private_;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.logger.TechLoggerConstants;
import com.ixdaro.tech.core.internal.log.LoggerSwitcher;
import com.ixdaro.tech.observability.internal.IEventDispatcher;

import java.util.Collection;
import java.util.Collections;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;
import java.util.logging.Logger;

/**
 * Asynchronously dispatches events to a registered list of handlers. The handlers are notified via
 * an ExecutorService so that the main thread can perform the event itself instead of having to wait
 * for listeners to be called synchronously.
 *
 * <p>Changes to dispatcher (registered handlers, etc.) are effective on the next dispatched event.
 *
 * @param <E> the type of events handled by this dispatcher.
 * @param <H> the type of handlers handled by this dispatcher.
 */
public abstract class AEventDispatcher<E, H> implements IEventDispatcher<E, H> {

  /** Logger */
  private static final Logger LOGGER = TechLoggerConstants.HEALTH_EVENT_LOGGER;

  /** Old logger */
  private static final Logger OLD_LOGGER = Logger.getLogger(AEventDispatcher.class.getName());

  /** Actual executor in charge of the handling of the events. */
  private final ExecutorService executor;
  /** Handlers registered with this provider. */
  private final Set<H> handlers = Collections.newSetFromMap(new ConcurrentHashMap<>());
  /**
   * Read-only view of the handlers, to prevent unwanted modification of the internal underlying set
   * from exposed accessors.
   */
  private final Collection<H> readOnlyHandlers = Collections.unmodifiableCollection(handlers);
  /** Queue of events to handle. */
  private final Queue<E> eventsQueue = new ConcurrentLinkedQueue<>();
  /** Indicates whether a dispatch task is scheduled to process requests into the queues. */
  private final AtomicBoolean hasTask = new AtomicBoolean(false);

  /**
   * Constructor.
   *
   * @param threadName the name of the thread
   */
  protected AEventDispatcher(String threadName) {
    // A single daemon thread handles events one at a time in queue order. It never keeps the JVM
    // alive, so events still queued at shutdown may go unhandled.
    this.executor =
        Executors.newSingleThreadExecutor(
            r -> {
              final Thread t = new Thread(null, r, threadName);
              t.setDaemon(true);
              return t;
            });
  }

  @SuppressWarnings("warnings")
  protected Collection<H> getHandlers() {
    // This is a live read-only view, so callers see later registrations and removals.
    return readOnlyHandlers;
  }

  @Override
  public void addEventHandler(H handler) {
    // Set semantics: adding the same handler twice registers it only once.
    handlers.add(handler);
  }

  @Override
  public void removeEventHandler(H handler) {
    // Removing a handler that is not registered, including removing the same one twice, throws
    // instead of being ignored.
    if (handlers.remove(handler)) {
      return;
    }
    throw new IxdaRoRuntimeException(
        "The handler " + handler + " is not registered in the list of handlers: " + handlers);
  }

  @Override
  public void clearEventHandlers() {
    handlers.clear();
  }

  @Override
  public void dispatch(E event) {
    // A null event is rejected even when no handler is registered.
    Objects.requireNonNull(event, "Cannot dispatch a null event.");
    // With no handlers the event is dropped, not kept for handlers added later.
    if (handlers.isEmpty()) {
      return;
    }
    if (!isInterestedIn(event)) {
      return;
    }
    // The event is queued before scheduling, so either a running drain or the task scheduled here
    // will pick it up.
    eventsQueue.offer(event);
    createDispatchTaskIfNeeded();
  }

  @Override
  public final void dispatch(Supplier<E> eventSupplier) {
    // The event is only built when some handler could receive it.
    if (!handlers.isEmpty()) {
      // When any handler, then create the event and dispatch it.
      dispatch(eventSupplier.get());
    }
  }

  /**
   * Check whether the provided event provider is interested in the provided event.
   *
   * @param event the event to test
   * @return <code>true</code> if this event provider is interested in it
   */
  protected abstract boolean isInterestedIn(E event);

  /** Actually plans the handling of all the events in the queue by this event provider. */
  private void createDispatchTaskIfNeeded() {
    // Needed for the re-check in the finally block: no task is submitted when nothing is left to
    // drain.
    if (eventsQueue.isEmpty()) {
      return;
    }
    // We must not miss an event, requeuing a task if an event was added after the previous
    // task had almost finished.
    if (hasTask.compareAndSet(false, true)) {
      // Only the caller that switches hasTask from false to true submits a task, so at most one
      // drain task is pending or running at a time.
      executor.submit(
          () -> {
            // We must not leave the queue in a non-empty state, requiring a new task to
            // process the remains. So loop until we reach the end.
            try {
              E event;
              // Keeps polling until the queue is empty, which includes events offered while this
              // loop runs.
              while ((event = eventsQueue.poll()) != null) {
                syncDispatch(event);
              }
            } finally {
              // The queue has been drained. Let us listen for more.
              hasTask.set(false);
              // We can only accept 2 states: either task has been requeued as isEmpty is false,
              // either it is false and we don't requeue because either event is processed by task
              // already scheduled, either it is processed by the caller in another thread, but
              // no matter: it will be in the latter's responsibility to schedule if necessary
              createDispatchTaskIfNeeded();
            }
          });
    }
  }

  /**
   * Synchronously executes the execution of the handling of the event by all registered handlers
   *
   * @param event the event to handle
   */
  private void syncDispatch(E event) {
    // The live concurrent set is iterated, so a handler added or removed during dispatch may or
    // may not receive this event.
    for (H handler : handlers) {
      try {
        // Only Exceptions are caught, so one failing handler does not stop the others. An Error
        // ends this drain, and the finally block then schedules a new task for the remaining
        // events.
        dispatchToHandler(handler, event);
      } catch (Exception t) {
        onDispatchFailure(event, handler, t);
      }
    }
  }

  /**
   * Synchronously dispatches (i.e., runs whatever operation is right, with appropriate arguments)
   * the provided event to the provided handler.
   *
   * <p>This method's implementation is likely to involve some cast, when the provided arguments are
   * supposed to be specific parameterizations of {@code E} and {@code H}.
   *
   * @param handler The target of the dispatch operation.
   * @param event The event to dispatch.
   */
  protected abstract void dispatchToHandler(H handler, E event);

  /**
   * Is called when the {@link #dispatchToHandler} operation with the provided arguments failed.
   *
   * @param event The event that could not be successfully dispatched to the given handler.
   * @param handler The handler that failed to handle the given event.
   * @param thrown The error that occurred either handling the event (in which case {@code handler}
   *     is a valid handler and {@code event} a legit event) or whilst producing its string
   *     representation (in which case either are incorrect).
   */
  private void onDispatchFailure(E event, H handler, Throwable thrown) {
    // If toString fails, str stays null and the log message leaves out the event text.
    String str = null;
    try {
      str = Objects.toString(event);
    } catch (Exception toStrExc) {
      // addSuppressed rejects a throwable added to itself, which happens if toString rethrows the
      // original failure.
      if (thrown != toStrExc) {
        thrown.addSuppressed(toStrExc);
      }
    }
    final String stringOrNull = str;
    // The message is passed as a supplier, so it is built only when the logger evaluates it.
    LoggerSwitcher.warning(
        OLD_LOGGER,
        LOGGER,
        () ->
            "An error occurred during the dispatch of event "
                + event.getClass().getSimpleName()
                + ", for handler "
                + handler
                + "."
                + (stringOrNull != null ? " Event was " + stringOrNull : ""),
        thrown);
  }
}
