/*
 * Contract for consumers that take BigQuery Storage Arrow record batches one at a time and can be
 * closed.
 */
package com.ixdaro.database.bigquery.private_.arrow;

import com.google.cloud.bigquery.storage.v1.ArrowRecordBatch;

import java.io.IOException;

public interface ArrowRowReader extends AutoCloseable {
    void processRows(ArrowRecordBatch arrowRecordBatch) throws IOException;
}
