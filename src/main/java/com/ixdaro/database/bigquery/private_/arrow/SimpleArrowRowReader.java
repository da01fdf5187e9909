/*
 * Decodes BigQuery Storage Arrow payloads and gathers every batch into one growing
 * VectorSchemaRoot. The constructor decodes the schema once. Each processRows call builds fresh
 * vectors from that schema and loads one batch into them; on the first call those vectors become
 * the merged root, and on later calls they are appended to it. getVector returns the accumulated
 * rows, or null before any batch is processed.
 */
package com.ixdaro.database.bigquery.private_.arrow;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.google.cloud.bigquery.storage.v1.ArrowRecordBatch;
import com.google.cloud.bigquery.storage.v1.ArrowSchema;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.memory.RootAllocator;
import org.apache.arrow.util.Preconditions;
import org.apache.arrow.vector.FieldVector;
import org.apache.arrow.vector.VectorLoader;
import org.apache.arrow.vector.VectorSchemaRoot;
import org.apache.arrow.vector.ipc.ReadChannel;
import org.apache.arrow.vector.ipc.message.MessageSerializer;
import org.apache.arrow.vector.types.pojo.Field;
import org.apache.arrow.vector.types.pojo.Schema;
import org.apache.arrow.vector.util.ByteArrayReadableSeekableByteChannel;
import org.apache.arrow.vector.util.VectorSchemaRootAppender;

public class SimpleArrowRowReader implements ArrowRowReader {

    /**
     * A single root allocator with a Long.MAX_VALUE limit is shared by all instances.
     */
    public static final BufferAllocator allocator = new RootAllocator(Long.MAX_VALUE);
    /**
     * This is null until the first batch arrives; after that it holds every row loaded so far.
     */
    private VectorSchemaRoot mergedRoots;
    private final Schema schema;

    /**
     * The schema is decoded once from its serialized form; an IOException is wrapped in an
     * IxdaRoRuntimeException.
     */
    public SimpleArrowRowReader(ArrowSchema arrowSchema) {
        try {
            schema = MessageSerializer.deserializeSchema(new ReadChannel(new ByteArrayReadableSeekableByteChannel(arrowSchema.getSerializedSchema().toByteArray())));
            Preconditions.checkNotNull(schema);
        } catch (IOException e) {
            throw new IxdaRoRuntimeException("Failed to initialise Arrow Reader", e);
        }
    }

    /**
     * Creates one empty vector per schema field, in field order, so that the loader can fill them
     * from the batch.
     */
    private VectorSchemaRoot getVectorSchemaRoot() {
        List<FieldVector> vectors = new ArrayList<>();
        for (Field field : schema.getFields()) {
            vectors.add(field.createVector(allocator));
        }
        return new VectorSchemaRoot(vectors);
    }

    @Override
    public void processRows(ArrowRecordBatch arrowRecordBatch) throws IOException {
        VectorSchemaRoot currentRoot = getVectorSchemaRoot();
        VectorLoader loader = new VectorLoader(currentRoot);

        org.apache.arrow.vector.ipc.message.ArrowRecordBatch deserializedBatch = MessageSerializer.deserializeRecordBatch(new ReadChannel(new ByteArrayReadableSeekableByteChannel(arrowRecordBatch.getSerializedRecordBatch().toByteArray())), allocator);
        loader.load(deserializedBatch);
        deserializedBatch.close();

        if (mergedRoots == null) {
            mergedRoots = currentRoot;
        } else {
            // Appending copies currentRoot's rows onto the end of mergedRoots. For example, 100
            // merged rows plus a 50-row batch give 150. currentRoot is then closed to free its
            // buffers.
            VectorSchemaRootAppender.append(mergedRoots, currentRoot);
            currentRoot.close();
        }
    }

    public VectorSchemaRoot getVector() {
        return mergedRoots;
    }

    @Override
    public void close() {
        // Nothing to release here
    }
}
