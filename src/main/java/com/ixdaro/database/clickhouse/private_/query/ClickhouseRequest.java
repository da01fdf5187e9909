package com.ixdaro.database.clickhouse.private_.query;

import com.ixdaro.tech.core.internal.util.CollectionUtil;
import com.clickhouse.client.api.Client;
import com.clickhouse.client.api.query.QueryResponse;
import com.clickhouse.client.api.query.QuerySettings;

import java.time.temporal.Temporal;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

/** A request that can be submitted and awaited to the Clickhouse server. */
public final class ClickhouseRequest {
  private final Client client;
  private final String query;
  private final Map<String, Object> parameters;
  private final QuerySettings querySettings;

  public ClickhouseRequest(
      Client client,
      String query,
      Map<String, Object> parameters,
      QuerySettings querySettings) {
    this.client = client;
    this.query = query;
    // Parameters are serialized once, when the request is built, not on each execute.
    this.parameters = CollectionUtil.mapValues(parameters, ClickhouseRequest::serializeParameter);
    this.querySettings = querySettings;
  }

  public CompletableFuture<ClickhouseResponse> execute() {
    try {
      final CompletableFuture<QueryResponse> queryFuture = client.query(query, parameters, querySettings);

      return queryFuture.thenApply(queryResponse -> ClickhouseResponse.from(queryResponse, client));
    } catch (RuntimeException e) {
      // A synchronous failure from client.query becomes a failed future, so callers handle every
      // error through the future.
      return CompletableFuture.failedFuture(e);
    }
  }

  public String getQueryId() {
    return querySettings.getQueryId();
  }

  /**
   * Serializes a parameter to put it inside a SQL query.
   *
   * @param value the parameter to serialize.
   * @return the serialized parameter.
   */
  private static Object serializeParameter(Object value) {
    // In the case of a list, we make a list of clickhouse-serialized elements.
    if (value instanceof List<?> list && !list.isEmpty()) {
      // The list's handling depends on its first element only. Empty lists and non-list,
      // non-temporal values pass through unchanged.
      Object firstElement = list.get(0);

      if (firstElement instanceof String) {
        // String list elements are wrapped in single quotes, for example [a, b] becomes ['a',
        // 'b'].
        return list.stream()
            .map(s -> "'" + String.valueOf(s).replace("\\", "\\\\").replace("'", "\\'") + "'")
            .toList();
      } else if (firstElement instanceof Temporal) {
        return list.stream()
            .map(t -> "'" + ClickhouseSqlDialect.serializeTemporal((Temporal) t) + "'")
            .collect(Collectors.toList());
      } else {
        return list;
      }
    } else if (value instanceof Temporal) {
      // A single temporal value is serialized without the quotes added to list elements.
      return ClickhouseSqlDialect.serializeTemporal((Temporal) value);
    }

    return value;
  }
}
