package com.ixdaro.source.jdbc.api.observability;

import com.ixdaro.tech.observability.api.health.IHealthEvent;
import com.ixdaro.tech.observability.api.health.IHealthEventHandler;

import java.util.Set;

/** Handler for JDBC source health events. */
public interface IJdbcSourceHealthEventHandler extends IHealthEventHandler {

  /**
   * Handles a {@link JdbcFetchingDoneEvent} event.
   *
   * @param event the event to handle
   */
  default void onJdbcFetchingDone(JdbcFetchingDoneEvent event) {
    // Both defaults route to onUnknownEvent, so a handler overrides only the events it cares
    // about.
    this.onUnknownEvent(event);
  }

  /**
   * Handles a {@link JdbcFetchingFailureEvent} event.
   *
   * @param event the event to handle
   */
  default void onJdbcFetchingFailed(JdbcFetchingFailureEvent event) {
    this.onUnknownEvent(event);
  }

  /** JDBC Health event marker interface. */
  sealed interface IJdbcHealthEvent extends IHealthEvent
      permits JdbcFetchingDoneEvent, JdbcFetchingFailureEvent {

    /**
     * Shared by both event types through getTags.
     */
    Set<String> TAGS = Set.of("jdbc", "fetching", "source");

    void accept(IJdbcSourceHealthEventHandler handler);

    @Override
    default void accept(IHealthEventHandler handler) {
      // A handler that is not JDBC-aware receives the event through onUnknownEvent instead of a
      // typed callback.
      if (handler instanceof IJdbcSourceHealthEventHandler jdbcHandler) {
        this.accept(jdbcHandler);
      } else {
        handler.onUnknownEvent(this);
      }
    }
  }
}
