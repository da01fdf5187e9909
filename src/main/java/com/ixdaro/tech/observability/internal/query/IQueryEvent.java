/*
 * Sealed type limiting query events to started, done and failed records.
 */
package com.ixdaro.tech.observability.internal.query;

public sealed interface IQueryEvent permits QueryDoneEvent, QueryFailedEvent, QueryStartedEvent {
  String queryId();
}
