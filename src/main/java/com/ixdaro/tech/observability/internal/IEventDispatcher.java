package com.ixdaro.tech.observability.internal;

import java.util.function.Supplier;

/**
 * Interface to be implemented/extended by classes which want to dispatch special events.
 *
 * @param <E> Type of the events to be dispatched
 * @param <H> Type of the event handlers
 */
public interface IEventDispatcher<E, H> {

    /**
     * Dispatches the given event to all registered handlers
     *
     * @param event the event to be dispatched
     */
    void dispatch(final E event);

    /**
     * Dispatches the given event to all registered handlers.
     * 
     * @param eventSupplier provides the event to be dispatched.
     */
    void dispatch(Supplier<E> eventSupplier);

    /**
     * Registers the given handler to be notified
     *
     * @param handler
     */
    void addEventHandler(final H handler);

    /**
     * Un-registers the given handler from further notifications
     *
     * @param handler
     */
    void removeEventHandler(final H handler);

    /**
     * Removes all handlers
     */
    void clearEventHandlers();
}
