package com.ixdaro.database.clickhouse.private_.query;

import com.clickhouse.client.api.Client;
import com.clickhouse.client.api.data_formats.ClickHouseBinaryFormatReader;
import com.clickhouse.client.api.query.QueryResponse;
import com.clickhouse.client.api.query.Records;

/**
 * Holds a ClickhouseResponse, keeping track of the {@link QueryResponse},
 * {@link ClickHouseBinaryFormatReader} and closing status.
 */
@lombok.Getter
@lombok.RequiredArgsConstructor
public final class ClickhouseResponse implements AutoCloseable {

  private final QueryResponse queryResponse;
  private final ClickHouseBinaryFormatReader reader;
  private boolean closed = false;

  /**
   * @param queryResponse the returned {@link QueryResponse} from the client query
   * @param client        the client
   * @return a {@link ClickhouseResponse}
   */
  public static ClickhouseResponse from(QueryResponse queryResponse, Client client) {
    final ClickHouseBinaryFormatReader reader = client.newBinaryFormatReader(queryResponse);
    return new ClickhouseResponse(queryResponse, reader);
  }

  /**
   * @return {@link Records} iterating over all rows of the response.
   */
  public Records records() {
    // The Records share this object's response and reader, so closing this object also ends their
    // iteration.
    return new Records(this.queryResponse, this.reader);
  }

  /**
   * Must be called to close all associated streams.
   */
  @Override
  public void close() {
    // The flag is set before closing, so it reads true even if closing fails.
    this.closed = true;
    try {
      this.queryResponse.close();
    } catch (Exception ignored) {
      // no-op
    }
    // Close failures are swallowed one by one, so the reader is still closed when closing
    // queryResponse fails.
    try {
      this.reader.close();
    } catch (Exception ignored) {
      // no-op
    }
  }
}
