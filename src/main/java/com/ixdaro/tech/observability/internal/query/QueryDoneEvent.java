/*
 * Records the instant a query, identified by its id, ended.
 */
package com.ixdaro.tech.observability.internal.query;

import java.time.Instant;

public record QueryDoneEvent(String queryId, Instant end) implements IQueryEvent {}
