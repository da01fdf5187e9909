package com.ixdaro.database.bigquery.private_.arrow;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.google.cloud.bigquery.storage.v1.ArrowRecordBatch;
import com.google.cloud.bigquery.storage.v1.ArrowSchema;

import java.io.IOException;
import java.util.function.Consumer;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.VectorLoader;
import org.apache.arrow.vector.VectorSchemaRoot;
import org.apache.arrow.vector.ipc.ReadChannel;
import org.apache.arrow.vector.ipc.message.MessageSerializer;
import org.apache.arrow.vector.types.pojo.Schema;
import org.apache.arrow.vector.util.ByteArrayReadableSeekableByteChannel;

/**
 * Decodes each serialized BigQuery Arrow batch into one root, reused from batch to batch, and hands
 * the root to a consumer before the next batch overwrites it. Closing releases the root.
 */
public class ArrowReaderWithConsumer implements ArrowRowReader {

  private final Consumer<VectorSchemaRoot> consumer;
  private final BufferAllocator allocator;
  private final VectorSchemaRoot root;
  private final VectorLoader loader;

  /**
   * @param consumer receives the root holding each batch, one batch at a time
   * @param arrowSchema the serialized schema of the batches
   */
  public ArrowReaderWithConsumer(
      final Consumer<VectorSchemaRoot> consumer, final ArrowSchema arrowSchema) {
    this.consumer = consumer;
    final Schema schema;
    try {
      schema =
          MessageSerializer.deserializeSchema(
              new ReadChannel(
                  new ByteArrayReadableSeekableByteChannel(
                      arrowSchema.getSerializedSchema().toByteArray())));
    } catch (IOException e) {
      throw new IxdaRoRuntimeException("Failed to initialise Arrow Reader", e);
    }
    this.allocator =
        SimpleArrowRowReader.allocator.newChildAllocator("bigquery-stream", 0, Long.MAX_VALUE);
    this.root = VectorSchemaRoot.create(schema, this.allocator);
    this.loader = new VectorLoader(this.root);
  }

  @Override
  public void processRows(final ArrowRecordBatch arrowRecordBatch) throws IOException {
    try (org.apache.arrow.vector.ipc.message.ArrowRecordBatch batch =
        MessageSerializer.deserializeRecordBatch(
            new ReadChannel(
                new ByteArrayReadableSeekableByteChannel(
                    arrowRecordBatch.getSerializedRecordBatch().toByteArray())),
            this.allocator)) {
      this.loader.load(batch);
    }
    this.consumer.accept(this.root);
  }

  @Override
  public void close() {
    this.root.close();
    this.allocator.close();
  }
}
