/*
 * Carries the fetching information and the error of a failed JDBC fetch as a WARNING-level health
 * event with the shared JDBC tags; Lombok generates the two-argument constructor, getters and
 * toString.
 */
package com.ixdaro.source.jdbc.api.observability;

import com.ixdaro.source.jdbc.api.report.IJdbcFetchingInfo;
import com.ixdaro.tech.observability.internal.health.AHealthEvent;

import java.util.Set;
import java.util.logging.Level;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

/**
 * Fetching error event.
 *
 * @see IJdbcSourceHealthEventHandler
 */
@Getter
@ToString
@RequiredArgsConstructor
public final class JdbcFetchingFailureEvent extends AHealthEvent
    implements IJdbcSourceHealthEventHandler.IJdbcHealthEvent {

  /** JDBC fetching information. */
  private final IJdbcFetchingInfo fetchingInfo;

  /** Fetching error. */
  private final Throwable cause;

  /**
   * Reached via the interface's default accept once the handler is known to be JDBC-aware, and
   * routes to its failure callback.
   */
  @Override
  public void accept(final IJdbcSourceHealthEventHandler handler) {
    handler.onJdbcFetchingFailed(this);
  }

  @Override
  public Set<String> getTags() {
    return TAGS;
  }

  @Override
  public Level getLevel() {
    return Level.WARNING;
  }
}
