/*
 * Records when a query ended and the throwable that made it fail.
 */
package com.ixdaro.tech.observability.internal.query;

import java.time.Instant;

public record QueryFailedEvent(String queryId, Instant end, Throwable cause)
    implements IQueryEvent {}
