/*
 * Records a query's start: id, type, text, start instant and metadata; node name, trace id and
 * username may be null.
 */
package com.ixdaro.tech.observability.internal.query;

import jakarta.annotation.Nullable;

import java.time.Instant;
import java.util.Map;

public record QueryStartedEvent(
    String queryId,
    QueryType type,
    String query,
    @Nullable String nodeName,
    Instant start,
    @Nullable String traceId,
    @Nullable String username,
    Map<String, String> metadata)
    implements IQueryEvent {}
