/*
 * Carries the fetching information of a completed JDBC fetch as an INFO-level health event with
 * the shared JDBC tags; Lombok generates its constructor, getter and toString.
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
 * Fetching completed event.
 *
 * @see IJdbcSourceHealthEventHandler
 */
@Getter
@ToString
@RequiredArgsConstructor
public final class JdbcFetchingDoneEvent extends AHealthEvent
    implements IJdbcSourceHealthEventHandler.IJdbcHealthEvent {

  /** JDBC fetching information. */
  private final IJdbcFetchingInfo fetchingInfo;

  /**
   * Reached via the interface's default accept only for JDBC-aware handlers, and routes to their
   * done callback.
   */
  @Override
  public void accept(final IJdbcSourceHealthEventHandler handler) {
    handler.onJdbcFetchingDone(this);
  }

  @Override
  public Set<String> getTags() {
    return TAGS;
  }

  @Override
  public Level getLevel() {
    return Level.INFO;
  }
}
